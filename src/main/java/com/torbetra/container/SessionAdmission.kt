/*
 * Admission result: create a session, reuse the existing one, or reject with code and message.
 */
package com.torbetra.container

internal sealed interface SessionAdmission {
  data object Create : SessionAdmission

  data object Reuse : SessionAdmission

  data class Reject(
    val code: SessionRejectionCode,
    val message: String,
  ) : SessionAdmission
}
