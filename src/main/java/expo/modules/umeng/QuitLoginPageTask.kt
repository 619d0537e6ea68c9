/*
 * Runnable that closes the verify login page when a helper exists and ignores anything the quit
 * call throws.
 */
package expo.modules.umeng

class QuitLoginPageTask(private val module: UmengFullModule) : Runnable {
    override fun run() {
        try {
            module.verifyHelper?.quitLoginPage()
        } catch (_: Throwable) {
        }
    }
}
