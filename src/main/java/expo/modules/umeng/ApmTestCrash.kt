package expo.modules.umeng

/**
 * The test crash: thrown on its own thread, for crash reporting to catch.
 */
internal object ApmTestCrash : Runnable {
    override fun run() {
        throw RuntimeException("Umeng APM test crash")
    }
}
