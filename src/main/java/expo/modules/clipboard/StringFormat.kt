package expo.modules.clipboard

/**
 * The format of the text read from the clipboard. JavaScript names the constant, case aside.
 */
enum class StringFormat {
  PLAIN,
  HTML,
}
