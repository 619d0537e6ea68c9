/*
 * Drives the callback through one success and two failures, then reads back the manager's logger.
 * Each logged line is a level letter, a space and the message: success is logged at I, and a
 * failure at E with the error appended.
 */
package com.mobile.auth.gatewayauth.manager

import com.mobile.auth.gatewayauth.manager.base.RequestError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The token-mask update callback logs the outcome through its manager's logger. */
@RunWith(RobolectricTestRunner::class)
class TokenMaskUpdateCallbackTest {
  @Test
  fun `success and failure are logged, a missing error as empty`() {
    val manager = TokenMaskManager()
    val callback = TokenMaskUpdateCallback(manager)
    callback.onSuccess("token-7f3a")
    callback.onError(RequestError("600011", "network timeout"))
    // With a null error, the message is followed by a bare trailing space.
    callback.onError(null)
    assertEquals(
      listOf(
        "I Update LoginToken success when update mask!",
        "E Update LoginToken failed when update mask! RequestError(code=600011, msg=network timeout)",
        "E Update LoginToken failed when update mask! ",
      ),
      manager.logger.lines,
    )
  }
}
