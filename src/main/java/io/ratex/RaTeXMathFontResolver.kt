/*
 * Chooses a typeface for one glyph by checking whether the requested preset matches the one read
 * from a JSON symbol map and whether the codepoint is listed as covered. Covered codepoints go to
 * the handwriting math font, CJK and fullwidth codepoints to the handwriting text font, and all
 * others to the KaTeX font for the given id. The KaTeX font is also used when a handwriting font
 * is absent. The map is read once per process, on the first lookup.
 */
package io.ratex

import android.content.Context
import android.graphics.Typeface
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Coverage-aware symbol routing. Handwriting first, fallback second.
 */
object RaTeXMathFontResolver {

    private val loaded = AtomicBoolean(false)
    private val loadLock = Any()
    /**
     * Default preset, replaced by the map's "preset" field when the file parses; a blank value
     * keeps the default.
     */
    private var preset: String = "xiaozhu-handwriting"
    private var coveredCodepoints: Set<Int> = emptySet()

    fun ensureLoaded(context: Context) {
        if (loaded.get()) return
        synchronized(loadLock) {
            if (loaded.get()) return
            // A missing or malformed map yields an empty set, and loaded is still set, so the file
            // is not read again.
            coveredCodepoints = loadCoveredCodepoints(context)
            loaded.set(true)
        }
    }

    /**
     * Delegates to [RaTeXFontLoader] for handwriting typeface lookup.
     */
    fun getTypeface(context: Context, fontId: String, codepoint: Int, requestedPreset: String): Typeface? {
        ensureLoaded(context)
        // The covered check comes first, so a covered CJK codepoint gets the math handwriting
        // font, not the text one.
        if (requestedPreset == preset && coveredCodepoints.contains(codepoint)) {
            return RaTeXFontLoader.handwritingTypeface ?: RaTeXFontLoader.getTypeface(fontId)
        }
        // Reached only for uncovered codepoints; for example, 0x4E2D lies in 0x4E00..0x9FFF, so it
        // uses the handwriting text font.
        if (requestedPreset == preset && isUnicodeFallbackCodepoint(codepoint)) {
            return RaTeXFontLoader.handwritingTextTypeface ?: RaTeXFontLoader.getTypeface(fontId)
        }
        return RaTeXFontLoader.getTypeface(fontId)
    }

    private fun loadCoveredCodepoints(context: Context): Set<Int> {
        return try {
            val text =
                context.assets.open("ratex/ratex-symbol-map.json").bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            preset = json.optString("preset", "xiaozhu-handwriting").ifBlank { "xiaozhu-handwriting" }
            loadCoveredCodepoints(json)
        } catch (_: Exception) {
            emptySet()
        }
    }

    private fun loadCoveredCodepoints(json: JSONObject): Set<Int> {
        // Three layouts are tried in order: a flat codepoint array, then the decimal keys of
        // byCodepoint, then symbol entries whose status is covered. The first layout that is
        // non-empty wins.
        val fast = json.optJSONArray("coveredCodepoints")
        if (fast != null && fast.length() > 0) {
            val out = mutableSetOf<Int>()
            for (i in 0 until fast.length()) {
                // optInt yields 0 for an entry that is not a number, so 0 can enter the set.
                out.add(fast.optInt(i))
            }
            return out
        }

        val byCodepoint = json.optJSONObject("byCodepoint")
        if (byCodepoint != null && byCodepoint.length() > 0) {
            val out = mutableSetOf<Int>()
            val keys = byCodepoint.keys()
            while (keys.hasNext()) {
                // Keys that are not plain decimal integers, such as "0x41", are skipped.
                keys.next().toIntOrNull()?.let(out::add)
            }
            return out
        }

        // When none of the three keys is present, no codepoint counts as covered.
        val symbols = json.optJSONObject("symbols") ?: return emptySet()
        val out = mutableSetOf<Int>()
        val keys = symbols.keys()
        while (keys.hasNext()) {
            val entry = symbols.optJSONObject(keys.next()) ?: continue
            if (entry.optString("status") != "covered") continue
            val cps = entry.optJSONArray("codepoints") ?: continue
            for (i in 0 until cps.length()) {
                out.add(cps.optInt(i))
            }
        }
        return out
    }

    /**
     * All ranges are inclusive and span CJK punctuation, unified ideographs with extensions A to
     * G, compatibility ideographs and fullwidth forms.
     */
    private fun isUnicodeFallbackCodepoint(codepoint: Int): Boolean {
        return codepoint in 0x3000..0x303F || // CJK symbols / punctuation
            codepoint in 0x3400..0x4DBF || // Extension A
            codepoint in 0x4E00..0x9FFF || // CJK unified
            codepoint in 0xF900..0xFAFF || // CJK compatibility
            codepoint in 0xFF00..0xFFEF || // Fullwidth forms
            codepoint in 0x20000..0x2A6DF || // Extension B
            codepoint in 0x2A700..0x2B73F || // Extension C
            codepoint in 0x2B740..0x2B81F || // Extension D
            codepoint in 0x2B820..0x2CEAF || // Extension E
            codepoint in 0x2CEB0..0x2EBEF || // Extension F
            codepoint in 0x30000..0x3134F    // Extension G
    }
}
