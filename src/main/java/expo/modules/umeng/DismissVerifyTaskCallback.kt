package expo.modules.umeng

import expo.modules.kotlin.Promise

/**
 * Resolves quitLoginPage's promise once the verify page has had time to leave the screen.
 */
class DismissVerifyTaskCallback(private val promise: Promise) : Runnable {
    override fun run() {
        promise.resolve(null)
    }
}
