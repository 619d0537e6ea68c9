// Stand-in for the RaTeX layout engine (RaTeXEngine and its DisplayItem), which cannot be had here.
// It lays LaTeX out plainly: characters, groups, superscripts and subscripts, \frac, \sqrt and the
// symbol commands below, into glyphs and rules positioned in em from the baseline (y grows down).
// Glyph widths are estimates, not font metrics. A LaTeX error throws.
package io.ratex

import kotlin.math.max
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
sealed class DisplayItem {
  @Serializable
  @SerialName("glyph")
  internal data class Glyph(
    val x: Double,
    val y: Double,
    val codepoint: Int,
    val fontId: String,
    val size: Double,
    val color: RaTeXColor,
  ) : DisplayItem()

  @Serializable
  @SerialName("rule")
  internal data class Rule(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val color: RaTeXColor,
  ) : DisplayItem()
}

object RaTeXEngine {
  private val symbols = mapOf(
    "alpha" to "α", "beta" to "β", "gamma" to "γ", "theta" to "θ", "pi" to "π", "lambda" to "λ",
    "times" to "×", "cdot" to "⋅", "div" to "÷", "pm" to "±", "leq" to "≤", "geq" to "≥",
    "neq" to "≠", "infty" to "∞", "int" to "∫", "sum" to "∑", "left" to "", "right" to "",
  )

  fun parseToJsonBlocking(latex: String, displayMode: Boolean, color: Int): String {
    val ink = RaTeXColor(
      (color shr 16 and 0xff) / 255f,
      (color shr 8 and 0xff) / 255f,
      (color and 0xff) / 255f,
      (color ushr 24) / 255f,
    )
    val parser = Parser(latex, displayMode, ink)
    val box = parser.row(if (displayMode) 1.2 else 1.0)
    require(parser.atEnd()) { "Unexpected '}' at ${parser.position}" }
    return Json.encodeToString(DisplayList.serializer(), DisplayList(box.width, box.height, box.depth, box.items))
  }

  /** A laid-out piece: its extent and items, with x from its left edge and y from its baseline. */
  private class Box(val width: Double, val height: Double, val depth: Double, val items: List<DisplayItem>) {
    fun moved(dx: Double, dy: Double) = items.map {
      when (it) {
        is DisplayItem.Glyph -> it.copy(x = it.x + dx, y = it.y + dy)
        is DisplayItem.Rule -> it.copy(x = it.x + dx, y = it.y + dy)
      }
    }
  }

  private class Parser(private val source: String, private val displayMode: Boolean, private val color: RaTeXColor) {
    var position = 0

    fun atEnd() = position >= source.length

    /** Atoms up to the end or a closing brace, side by side. */
    fun row(size: Double): Box {
      val boxes = mutableListOf<Box>()
      while (!atEnd() && source[position] != '}') {
        if (source[position] == ' ') {
          position++
          continue
        }
        boxes += scripted(size)
      }
      var x = 0.0
      val items = boxes.flatMap { box -> box.moved(x, 0.0).also { x += box.width } }
      return Box(x, boxes.maxOfOrNull { it.height } ?: 0.7 * size, boxes.maxOfOrNull { it.depth } ?: 0.2 * size, items)
    }

    private fun scripted(size: Double): Box {
      var base = atom(size)
      while (!atEnd() && (source[position] == '^' || source[position] == '_')) {
        val superscript = source[position++] == '^'
        val script = atom(size * 0.7)
        val shift = if (superscript) -(base.height - 0.2 * size) - script.depth else base.depth + 0.15 * size
        base = Box(
          base.width + script.width,
          max(base.height, -shift + script.height),
          max(base.depth, shift + script.depth),
          base.items + script.moved(base.width, shift),
        )
      }
      return base
    }

    private fun atom(size: Double): Box {
      require(!atEnd()) { "Missing argument at the end" }
      return when (val c = source[position]) {
        '{' -> group(size)
        '\\' -> command(size)
        '}', '^', '_' -> throw IllegalArgumentException("Unexpected '$c' at $position")
        else -> {
          val codepoint = source.codePointAt(position)
          position += Character.charCount(codepoint)
          glyph(codepoint, size)
        }
      }
    }

    private fun group(size: Double): Box {
      position++
      val box = row(size)
      require(!atEnd()) { "Missing '}'" }
      position++
      return box
    }

    private fun command(size: Double): Box {
      val name = Regex("""\\([A-Za-z]+|.)""").find(source, position)!!.groupValues[1]
      position += name.length + 1
      return when (name) {
        "frac" -> {
          // Both arguments are read as braced groups. LaTeX also takes a single unbraced token as
          // an argument, as in \frac12, and this stub does not handle that form.
          val numerator = group(size * 0.85)
          val denominator = group(size * 0.85)
          val width = max(numerator.width, denominator.width) + 0.2 * size
          val axis = 0.25 * size
          val up = axis + 0.1 * size + numerator.depth
          val down = -axis + 0.1 * size + denominator.height
          Box(
            width,
            up + numerator.height,
            down + denominator.depth,
            numerator.moved((width - numerator.width) / 2, -up) +
              denominator.moved((width - denominator.width) / 2, down) +
              DisplayItem.Rule(0.0, -axis, width, 0.04 * size, color),
          )
        }
        "sqrt" -> {
          // No optional index is read. In LaTeX, \sqrt[3]{x} places a small root index before the
          // sign, which this stub does not do.
          val body = group(size)
          val sign = glyph('√'.code, size)
          val top = body.height + 0.1 * size
          Box(
            sign.width + body.width,
            top + 0.04 * size,
            body.depth,
            sign.items + body.moved(sign.width, 0.0) + DisplayItem.Rule(sign.width, -top, body.width, 0.04 * size, color),
          )
        }
        ",", ";", "quad" -> Box(if (name == "quad") size else 0.2 * size, 0.0, 0.0, emptyList())
        else -> {
          val symbol = symbols[name] ?: throw IllegalArgumentException("Unknown command \\$name")
          // \left and \right map to nothing here, so the delimiter after each is laid out as an
          // ordinary glyph at the current size. LaTeX instead requires them in matching pairs and
          // grows the delimiters to the height of what they enclose.
          if (symbol.isEmpty()) atom(size) else glyph(symbol.codePointAt(0), size)
        }
      }
    }

    private fun glyph(codepoint: Int, size: Double): Box {
      val fontId = when {
        codepoint == '∫'.code || codepoint == '∑'.code -> if (displayMode) "Size2-Regular" else "Size1-Regular"
        Character.isLetter(codepoint) && codepoint < 0x3000 -> "Math-Italic"
        else -> "Main-Regular"
      }
      val wide = codepoint >= 0x3000
      return Box(
        (if (wide) 1.0 else 0.6) * size,
        0.7 * size,
        0.2 * size,
        listOf(DisplayItem.Glyph(0.0, 0.0, codepoint, fontId, size, color)),
      )
    }
  }
}
