/*
 * Decides admission for a session request by checking, in a fixed order, the appId format, a
 * pending close, an existing attachment and capacity. The first failing check decides the result.
 */
package com.torbetra.container

import kotlin.text.Regex

internal object SessionAdmissionPolicy {
  /**
   * Anchored, so the whole appId must match: 3 to 100 characters, and "ab" fails on length.
   */
  private val appIdPattern = Regex("^[A-Za-z0-9._-]{3,100}$")

  fun evaluate(
    appId: String,
    currentSessions: Int,
    closing: Boolean,
    attached: Boolean,
    attachedToThisView: Boolean,
    maxSessions: Int,
  ): SessionAdmission {
    if (!appIdPattern.matches(appId)) {
      return SessionAdmission.Reject(
        SessionRejectionCode.INVALID_APP_ID,
        "appId must be 3-100 letters, digits, '.', '_' or '-'",
      )
    }
    if (closing) {
      return SessionAdmission.Reject(SessionRejectionCode.CLOSING, "appId '$appId' is still closing")
    }
    // Attachment is checked before capacity, so a reuse succeeds even when currentSessions equals
    // maxSessions.
    if (attached) {
      return if (attachedToThisView) {
        SessionAdmission.Reuse
      } else {
        SessionAdmission.Reject(
          SessionRejectionCode.ALREADY_ATTACHED,
          "appId '$appId' is already attached to another MiniAppView",
        )
      }
    }
    // With maxSessions=3 and currentSessions=3 this rejects; a maxSessions of zero or below
    // rejects every new session.
    if (currentSessions >= maxSessions) {
      return SessionAdmission.Reject(
        SessionRejectionCode.CAPACITY_REACHED,
        "MiniApp session capacity reached: maxSessions=$maxSessions",
      )
    }
    return SessionAdmission.Create
  }
}
