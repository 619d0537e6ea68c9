package expo.modules.visionpreprocess

/**
 * The isAvailable function's body, which always returns true
 */
class IsAvailableFunction : (Array<Any?>)->Any? {
  /**
   * Ignores every argument, including an empty array, and always returns true.
   */
  override operator fun invoke(args: Array<Any?>): Any? {
    return true
  }
}
