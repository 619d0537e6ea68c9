// Stand-in for the Aliyun auth gateway SDK's token-mask manager: only the logger its callbacks write to.
package com.mobile.auth.gatewayauth.manager

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class TokenMaskManager {
  val logger = Logger()

  /** Writes to the device log and keeps each line for the host. */
  class Logger {
    val lines = CopyOnWriteArrayList<String>()

    fun e(vararg messages: String) = write(Log.ERROR, messages)

    fun info(vararg messages: String) = write(Log.INFO, messages)

    private fun write(priority: Int, messages: Array<out String>) {
      val line = messages.joinToString(" ")
      lines += "${if (priority == Log.ERROR) "E" else "I"} $line"
      Log.println(priority, "TokenMaskManager", line)
    }
  }
}
