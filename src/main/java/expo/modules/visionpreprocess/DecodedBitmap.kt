/*
 * Carries a decoded bitmap alongside its original width and height.
 */
package expo.modules.visionpreprocess

import android.graphics.Bitmap

internal data class DecodedBitmap(
    val bitmap: Bitmap,
    val originalWidth: Int,
    val originalHeight: Int,
)
