/*
 * Holds a serializable RGBA color with float channels and packs it into one Android ARGB integer.
 */
package io.ratex

import kotlinx.serialization.Serializable

@Serializable
internal data class RaTeXColor(
    val r: Float,
    val g: Float,
    val b: Float,
    val a: Float,
) {
    fun toArgb(): Int {
        // Each channel is scaled by 255, truncated and clamped to 0..255, so a = 0.5 gives 127.
        val alpha = (a * 255).toInt().coerceIn(0, 255) shl 24
        val red = (r * 255).toInt().coerceIn(0, 255) shl 16
        val green = (g * 255).toInt().coerceIn(0, 255) shl 8
        val blue = (b * 255).toInt().coerceIn(0, 255)
        return alpha or red or green or blue
    }

    companion object {
        private val Black = RaTeXColor(0f, 0f, 0f, 1f)
    }
}
