// Stand-in for Umeng's crash SDK (UMCrash): it catches uncaught exceptions and keeps them, with the
// custom logs the app writes. It never kills the process it runs in.
package com.umeng.umcrash

object UMCrash {
  var killProcessAfterCrash = false
    private set

  /** Crash reports and custom logs, as "crash|log <type>: <message>". */
  val reports = mutableListOf<String>()
  private var installed = false

  fun enableKillProcessAfterCrash(enabled: Boolean) {
    killProcessAfterCrash = enabled
  }

  fun generateCustomLog(error: Throwable, type: String) {
    reports += "log $type: ${error.message}"
  }

  internal fun install() {
    if (installed) return
    installed = true
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      reports += "crash ${thread.name}: $error" + if (killProcessAfterCrash) " (the process would be killed)" else ""
      if (!killProcessAfterCrash) previous?.uncaughtException(thread, error)
    }
  }
}
