// Stand-in for the Aliyun auth gateway SDK's exception sink: it logs what the SDK's code caught
// and keeps it for the host.
package com.mobile.auth.gatewayauth

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

object ExceptionProcessor {
  val processed = CopyOnWriteArrayList<Throwable>()

  @JvmStatic
  fun processException(error: Throwable) {
    processed += error
    Log.w("AuthSDK", "processed", error)
  }
}
