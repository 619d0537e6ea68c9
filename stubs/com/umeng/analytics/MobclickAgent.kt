// Stand-in for Umeng analytics (MobclickAgent): it records what the app reports, in order.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
  enum class PageMode { AUTO, MANUAL }

  var pageMode = PageMode.MANUAL
    private set

  /** Each report as "kind: details". */
  val reports = mutableListOf<String>()
  val openPages = linkedSetOf<String>()
  var signedInUser: Pair<String, String?>? = null
    private set

  fun setPageCollectionMode(mode: PageMode) {
    pageMode = mode
  }

  /**
   * Nothing is uploaded here, whereas the real agent sends each event to Umeng's servers.
   */
  fun onEvent(context: Context, eventId: String) {
    reports += "event: $eventId"
  }

  fun onEvent(context: Context, eventId: String, label: String) {
    reports += "event: $eventId ($label)"
  }

  fun onEventObject(context: Context, eventId: String, properties: Map<String, String>) {
    reports += "event: $eventId $properties"
  }

  fun onPageStart(pageName: String) {
    openPages += pageName
    reports += "page start: $pageName"
  }

  fun onPageEnd(pageName: String) {
    reports += "page end: $pageName" + if (openPages.remove(pageName)) "" else " (never started)"
  }

  fun onProfileSignIn(userId: String) {
    signedInUser = userId to null
  }

  fun onProfileSignIn(provider: String, userId: String) {
    signedInUser = userId to provider
  }

  fun onProfileSignOff() {
    signedInUser = null
  }

  fun reportError(context: Context, error: String) {
    reports += "error: $error"
  }
}
