package io.ratex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * Module for parsing LaTeX into DisplayList JSON.
 *
 * Returns "" on any parse error.
 */
@ReactModule(name = RaTeXModule.NAME)
class RaTeXModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = NAME

    /**
     * The call blocks and returns straight to JS, and any Throwable becomes "". JS passes the
     * colour as a double, and toLong().toInt() keeps the low 32 bits, so 4278190080.0 (0xFF000000)
     * becomes the ARGB int -16777216.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun parse(
        latex: String,
        displayMode: Boolean,
        fontPreset: String,
        color: Double,
    ): String = try {
        // Runs synchronously on the JS thread.
        RaTeXEngine.parseToJsonBlocking(latex, displayMode, color.toLong().toInt())
    } catch (_: Throwable) {
        ""
    }

    companion object {
        /** Registry name of the module. */
        const val NAME = "RaTeXModule"
    }
}
