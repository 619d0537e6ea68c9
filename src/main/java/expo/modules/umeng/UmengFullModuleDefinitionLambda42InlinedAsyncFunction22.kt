package expo.modules.umeng

import expo.modules.kotlin.Promise

internal object UmengFullModuleDefinitionLambda42InlinedAsyncFunction22 : Function2<Array<out Any>, Promise, Unit> {
  override operator fun invoke(args: Array<out Any>, promise: Promise) {
    // Resolves first, so the caller never waits on the started thread.
    promise.resolve(null)
    Thread(UmengFullModuleDefinition1201).start()
  }
}
