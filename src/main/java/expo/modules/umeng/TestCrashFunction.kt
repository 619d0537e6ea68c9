/*
 * Resolves the promise before starting a new thread on ApmTestCrash; args are ignored.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal object TestCrashFunction : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    promise.resolve(null)
    Thread(ApmTestCrash).start()
  }
}
