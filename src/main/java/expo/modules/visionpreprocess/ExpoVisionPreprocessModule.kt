package expo.modules.visionpreprocess

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Prepares model input tensors from an image and runs the vision models on it, through the native
 * vision preprocessing library. Each function takes an options map with imageUri and, for the
 * models, modelUri.
 */
class ExpoVisionPreprocessModule : Module() {
  /**
   * Evaluated on every access, so decode throws the unavailable error whenever the React context
   * is gone at that moment.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw visionPreprocessUnavailable("React context unavailable.")

  override fun definition() = ModuleDefinition {
    Name("ExpoVisionPreprocess")

    AsyncFunction("isAvailable") {
      IsAvailableFunction()(emptyArray())
    }

    AsyncFunction("prepareQuestionTensor") { options: Map<String, Any?> ->
      tensor(options) { VisionPreprocessBridge.prepareQuestionTensor(it) }
    }

    AsyncFunction("prepareOrientationTensor") { options: Map<String, Any?> ->
      tensor(options) { VisionPreprocessBridge.prepareOrientationTensor(it) }
    }

    AsyncFunction("prepareDocumentScannerTensor") { options: Map<String, Any?> ->
      tensor(options) { VisionPreprocessBridge.prepareDocumentScannerTensor(it) }
    }

    AsyncFunction("runOrientationModel") { options: Map<String, Any?> ->
      inference(options) { bitmap, model -> VisionPreprocessBridge.runOrientationModel(bitmap, model) }
    }

    AsyncFunction("runQuestionLayoutModel") { options: Map<String, Any?> ->
      inference(options) { bitmap, model -> VisionPreprocessBridge.runQuestionLayoutModel(bitmap, model) }
    }

    AsyncFunction("prewarmQuestionModel") { options: Map<String, Any?> ->
      val model = modelPath(options)
      native { VisionPreprocessBridge.prewarmQuestionModel(model) }
    }

    AsyncFunction("runDocumentScannerModel") { options: Map<String, Any?> ->
      inference(options) { bitmap, model -> VisionPreprocessBridge.runDocumentScannerModel(bitmap, model) }
    }

    OnDestroy {
      // runCatching swallows every failure, including a library that cannot load, so destroying
      // the module never throws.
      runCatching { VisionPreprocessBridge.releaseQuestionModel() }
    }
  }

  private fun tensor(options: Map<String, Any?>, prepare: (Bitmap) -> ByteArray): Map<String, Any?> {
    // Decoding runs outside native, so image errors keep their own codes and are not mapped as
    // inference errors.
    val image = decode(options)
    val bytes = native { prepare(image.bitmap) }
    return mapOf("tensor" to bytes, "originalWidth" to image.originalWidth, "originalHeight" to image.originalHeight)
  }

  private fun inference(options: Map<String, Any?>, run: (Bitmap, String) -> Map<String, Any?>): Map<String, Any?> {
    // The model path is checked before the image is read, so a bad modelUri fails without opening
    // the image.
    val model = modelPath(options)
    val image = decode(options)
    // Map plus lets right-hand keys win, so the original size replaces any keys of the same name
    // in the native result.
    return native { run(image.bitmap, model) } + mapOf("originalWidth" to image.originalWidth, "originalHeight" to image.originalHeight)
  }

  /** Runs a native call; a library that cannot load is unavailable, a native error mapped by its code. */
  private fun <T> native(call: () -> T): T =
    try {
      call()
    } catch (error: LinkageError) {
      // LinkageError is an Error, not a RuntimeException, so it needs its own catch to be reported
      // as unavailable.
      throw visionPreprocessUnavailable("The native vision library is unavailable.", error)
    } catch (error: RuntimeException) {
      throw mapNativeInferenceError(error)
    }

  private fun modelPath(options: Map<String, Any?>): String {
    val modelUri = options["modelUri"] as? String ?: throw invalidVisionModelUri("modelUri is required.")
    val uri = Uri.parse(modelUri)
    if (uri.scheme != "file" || uri.path.isNullOrEmpty()) throw invalidVisionModelUri("modelUri must be a file:// URI: $modelUri")
    return File(uri.path!!).path
  }

  /** The image, scaled down by powers of two to at most 2048 pixels a side, with its original size. */
  private fun decode(options: Map<String, Any?>): DecodedBitmap {
    val imageUri = (options["imageUri"] as? String)?.takeIf { it.isNotBlank() } ?: throw invalidVisionImageUri("imageUri is required.")
    val bytes = try {
      // checkNotNull turns a null stream into an exception, so a missing stream is reported like
      // any open or read failure.
      checkNotNull(context.contentResolver.openInputStream(Uri.parse(imageUri))).use { it.readBytes() }
    } catch (error: Exception) {
      throw invalidVisionImageUri("Unable to open the image at $imageUri.", error)
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sampleSize = 1
    // For 5000x3000: at 1, 5000 > 2048; at 2, 2500 > 2048; at 4, 1250 and 750 both fit, so
    // sampleSize is 4.
    while (bounds.outWidth / sampleSize > 2048 || bounds.outHeight / sampleSize > 2048) sampleSize *= 2
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
      ?: throw visionImageDecodeFailed("Unable to decode the image at $imageUri.")
    // The reported size is the full size from bounds, not the sampled bitmap's size, so callers
    // can scale results back to the original.
    return DecodedBitmap(bitmap, bounds.outWidth, bounds.outHeight)
  }
}
