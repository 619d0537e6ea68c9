/*
 * Loads the bundled KaTeX fonts and two handwriting fonts from APK assets into process-wide slots,
 * then serves them by font id. ensureLoaded runs one load behind a flag that is checked twice,
 * once before and once inside the lock. loadFromAssets does the actual reads and can also be
 * called directly, which loads again and overwrites existing entries. getTypeface returns null for
 * an id until a load has put it in the cache.
 */
package io.ratex

import android.content.Context
import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loads KaTeX TTFs from APK assets once per process. Resolves [Typeface] by font id.
 */
object RaTeXFontLoader {
    @JvmStatic
    val handwritingTypeface: Typeface?
        get() = _handwritingTypeface

    @JvmStatic
    val handwritingTextTypeface: Typeface?
        get() = _handwritingTextTypeface

    /**
     * Set only after a load finishes, so a caller arriving during a load waits on loadLock instead
     * of seeing a half-filled cache.
     */
    private val fontsLoaded = AtomicBoolean(false)
    private val loadLock = Any()
    /**
     * Written by loadFromAssets and read through the public getters; stays null when its asset
     * file is absent.
     */
    private var _handwritingTypeface: Typeface? = null
    private var _handwritingTextTypeface: Typeface? = null

    /**
     * Pairs each font id, which is the key getTypeface takes, with its asset file name; there are
     * 19 entries.
     */
    private val fontFileNames =
        listOf(
            "AMS-Regular" to "KaTeX_AMS-Regular.ttf",
            "Caligraphic-Regular" to "KaTeX_Caligraphic-Regular.ttf",
            "Fraktur-Regular" to "KaTeX_Fraktur-Regular.ttf",
            "Fraktur-Bold" to "KaTeX_Fraktur-Bold.ttf",
            "Main-Bold" to "KaTeX_Main-Bold.ttf",
            "Main-BoldItalic" to "KaTeX_Main-BoldItalic.ttf",
            "Main-Italic" to "KaTeX_Main-Italic.ttf",
            "Main-Regular" to "KaTeX_Main-Regular.ttf",
            "Math-BoldItalic" to "KaTeX_Math-BoldItalic.ttf",
            "Math-Italic" to "KaTeX_Math-Italic.ttf",
            "SansSerif-Bold" to "KaTeX_SansSerif-Bold.ttf",
            "SansSerif-Italic" to "KaTeX_SansSerif-Italic.ttf",
            "SansSerif-Regular" to "KaTeX_SansSerif-Regular.ttf",
            "Script-Regular" to "KaTeX_Script-Regular.ttf",
            "Size1-Regular" to "KaTeX_Size1-Regular.ttf",
            "Size2-Regular" to "KaTeX_Size2-Regular.ttf",
            "Size3-Regular" to "KaTeX_Size3-Regular.ttf",
            "Size4-Regular" to "KaTeX_Size4-Regular.ttf",
            "Typewriter-Regular" to "KaTeX_Typewriter-Regular.ttf",
        )

    private val cache = ConcurrentHashMap<String, Typeface>()

    /**
     * [assetPath] is relative to `assets/` (default `fonts`).
     */
    @JvmStatic
    fun ensureLoaded(context: Context, assetPath: String = "fonts"): Int {
        // Later calls return 0, so only the first load reports a count.
        if (fontsLoaded.get()) return 0
        synchronized(loadLock) {
            if (fontsLoaded.get()) return 0
            val n = loadFromAssets(context, assetPath)
            // Set even when nothing loaded, so a missing asset folder is not tried again.
            fontsLoaded.set(true)
            return n
        }
    }

    @JvmStatic
    fun loadFromAssets(context: Context, assetPath: String): Int {
        // Trailing slashes are dropped, so "fonts/" and "fonts" both give
        // "fonts/KaTeX_Main-Regular.ttf"; an empty path reads from the asset root.
        val dir = assetPath.trimEnd('/')
        var n = 0
        for ((id, file) in fontFileNames) {
            val path = if (dir.isEmpty()) file else "$dir/$file"
            try {
                // A missing or unreadable file throws; that id is skipped, left out of the cache
                // and not counted.
                val tf = Typeface.createFromAsset(context.assets, path)
                cache[id] = tf
                n++
            } catch (_: Exception) {
                // missing asset
            }
        }
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        try {
            _handwritingTypeface =
                Typeface.createFromAsset(
                    context.assets,
                    "${prefix}XiaozhuTeacherMath-Regular.ttf",
                )
            n++
        } catch (_: Exception) {
        }
        try {
            _handwritingTextTypeface =
                Typeface.createFromAsset(
                    context.assets,
                    "${prefix}XiaozhuTeacherHandwriting-Regular.ttf",
                )
            n++
        } catch (_: Exception) {
        }
        // Counts the KaTeX fonts plus the handwriting fonts that loaded, so the result is at most
        // 21.
        return n
    }

    @JvmStatic
    fun getTypeface(fontId: String): Typeface? = cache[fontId]
}
