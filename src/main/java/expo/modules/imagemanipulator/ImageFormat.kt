package expo.modules.imagemanipulator

/**
 * The format a manipulated image is saved in. JavaScript names the constant, case aside.
 */
enum class ImageFormat {
  JPEG,
  PNG,
}
