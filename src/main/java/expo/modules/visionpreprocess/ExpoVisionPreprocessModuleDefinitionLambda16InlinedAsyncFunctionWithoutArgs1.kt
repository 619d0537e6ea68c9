package expo.modules.visionpreprocess

/**
 * Inlined AsyncFunctionWithoutArgs body that always returns true
 */
class ExpoVisionPreprocessModuleDefinitionLambda16InlinedAsyncFunctionWithoutArgs1 : (Array<Any?>)->Any? {
  /**
   * Ignores every argument, including an empty array, and always returns true.
   */
  override operator fun invoke(args: Array<Any?>): Any? {
    return true
  }
}
