/*
 * Loads OpenCV's native library through a lock-guarded flag, retrying after a failed load, and
 * offers a non-throwing availability check.
 */
package expo.modules.documentscanner

import org.opencv.android.OpenCVLoader

object OpenCvRuntime {
  @Volatile private var loaded = false

  @Throws(DocumentScannerException::class)
  fun ensureLoaded() {
    // The volatile read lets callers skip the lock once loading has succeeded.
    if (loaded) {
      return
    }

    synchronized(this) {
      if (!loaded) {
        // An error from initLocal is rethrown as a scanner-unavailable error, and a false result
        // leaves loaded false so the next call tries again.
        loaded =
            runCatching { OpenCVLoader.initLocal() }
                .onFailure { error ->
                  throw documentScannerUnavailable("Unable to initialize OpenCV.", error)
                }
                .getOrThrow()

        if (!loaded) {
          throw documentScannerUnavailable("Unable to initialize OpenCV.")
        }
      }
    }
  }

  /**
   * Any failure from ensureLoaded becomes false.
   */
  fun isAvailable(): Boolean {
    return runCatching {
          ensureLoaded()
          true
        }
        .getOrDefault(false)
  }
}
