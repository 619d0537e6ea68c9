// Stand-in for Expo modules core (expo.modules.kotlin): the app context modules reach and the
// promise their async functions settle. Only the members the app's modules call.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.exception.Exceptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?) {
  val currentActivity: Activity?
    get() = (reactContext as? ReactContext)?.currentActivity

  val throwingActivity: Activity
    get() = currentActivity ?: throw Exceptions.MissingActivity()

  /** Where async functions run unless they ask for the main queue. */
  internal val modulesQueue: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }
  internal val mainHandler = Handler(Looper.getMainLooper())
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
