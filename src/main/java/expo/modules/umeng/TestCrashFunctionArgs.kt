/*
 * Takes the promise from args[0] and resolves it before starting a new thread on ApmTestCrash.
 */
package expo.modules.umeng

import expo.modules.kotlin.Promise

internal object TestCrashFunctionArgs : Function1<Array<out Any>, Unit> {
  override operator fun invoke(args: Array<out Any>) {
    val promise = args[0] as Promise
    promise.resolve(null)
    Thread(ApmTestCrash).start()
  }
}
