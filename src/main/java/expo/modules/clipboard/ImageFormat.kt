package expo.modules.clipboard

/**
 * The format of the image read from the clipboard. JavaScript names the constant, case aside.
 */
enum class ImageFormat {
  JPG,
  PNG,
}
