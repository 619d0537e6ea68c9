/*
 * Loads the tifenxia_vision_preprocess native library when the object is first initialised and
 * exposes its JNI functions. These turn a bitmap into a tensor byte array, or run a model file at
 * a given path and return the results as a string-keyed map.
 */
package expo.modules.visionpreprocess

import android.graphics.Bitmap

internal object VisionPreprocessBridge {
    init {
        System.loadLibrary("tifenxia_vision_preprocess")
    }

    external fun prepareQuestionTensor(bitmap: Bitmap): ByteArray

    external fun prepareOrientationTensor(bitmap: Bitmap): ByteArray

    external fun prepareDocumentScannerTensor(bitmap: Bitmap): ByteArray

    external fun runOrientationModel(bitmap: Bitmap, modelPath: String): Map<String, Any?>

    external fun runQuestionLayoutModel(bitmap: Bitmap, modelPath: String): Map<String, Any?>

    external fun prewarmQuestionModel(modelPath: String): Map<String, Any?>

    external fun runDocumentScannerModel(bitmap: Bitmap, modelPath: String): Map<String, Any?>

    external fun releaseQuestionModel()
}
