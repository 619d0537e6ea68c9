/*
 * Exposes two async JavaScript functions that call the native library and turn its JSON string
 * replies into maps. Compiling first makes sure the bundled rules asset tree has been copied into
 * app storage, guarded by a marker file and a shared lock. It then passes the rules path and the
 * chosen style to the native compiler. Replies with a non-blank "error" field become exceptions,
 * nested objects and arrays become maps and lists, and JSON null becomes null.
 */
package expo.modules.mathspeech

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

class ExpoMathSpeechModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ExpoMathSpeech")

    AsyncFunction("getMathSpeechInfo") {
      decodeResponse(MathSpeechNative.info())
    }

    AsyncFunction("compileMathSpeech") { mathml: String, options: Map<String, String> ->
      require(options["locale"] == "zh-CN") { "Only locale zh-CN is supported." }
      // Any style other than "accessible", including a missing one, falls back to "classroom".
      val style = if (options["style"] == "accessible") "accessible" else "classroom"
      val context = appContext.reactContext ?: error("React context unavailable.")
      val rulesDir = ensureRulesDirectory(context)
      decodeResponse(MathSpeechNative.compile(mathml, rulesDir.absolutePath, style))
    }
  }

  // Copies the bundled rules from the assets once; the marker file records a finished copy.
  private fun ensureRulesDirectory(context: Context): File {
    val candidate = File(context.filesDir, "math-speech/zh-cn-mathcat-956789ad-0.4.0")
    val rulesDir = File(candidate, "Rules")
    val completeMarker = File(candidate, ".complete")
    // This check runs without the lock, and the repeat inside the lock keeps concurrent callers
    // from copying twice.
    if (completeMarker.isFile && rulesDir.isDirectory) {
      return rulesDir
    }

    synchronized(RULES_COPY_LOCK) {
      if (completeMarker.isFile && rulesDir.isDirectory) {
        return rulesDir
      }

      // Removes output left by an interrupted copy, and the marker is written last so it exists
      // only after a full copy.
      candidate.deleteRecursively()
      copyAssetTree(context, "Rules", rulesDir)
      completeMarker.parentFile?.mkdirs()
      completeMarker.writeText("zh-cn-mathcat-956789ad-0.4.0")
    }

    return rulesDir
  }

  private fun copyAssetTree(context: Context, assetPath: String, target: File) {
    val children = context.assets.list(assetPath) ?: error("Unable to list math speech asset: $assetPath")
    // An asset path with no children is copied as a file, and any other path is created as a
    // directory and walked recursively.
    if (children.isEmpty()) {
      target.parentFile?.mkdirs()
      context.assets.open(assetPath).use { input ->
        FileOutputStream(target).use { output ->
          input.copyTo(output)
        }
      }
      return
    }

    target.mkdirs()
    for (child in children) {
      copyAssetTree(context, "$assetPath/$child", File(target, child))
    }
  }

  private fun decodeResponse(source: String): Map<String, Any?> {
    val response = JSONObject(source)
    // An absent or blank "error" field means success, and any other text is thrown as the failure
    // message.
    response.optString("error").takeIf { it.isNotBlank() }?.let {
      throw IllegalStateException(it)
    }
    return jsonObjectToMap(response)
  }

  private fun jsonObjectToMap(value: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    value.keys().forEach { key ->
      map[key] = jsonValue(value.get(key))
    }
    return map
  }

  private fun jsonValue(value: Any?): Any? {
    return when (value) {
      is JSONObject -> jsonObjectToMap(value)
      is JSONArray -> (0 until value.length()).map { jsonValue(value.get(it)) }
      // JSON null placeholders, at any nesting depth, become Kotlin null.
      JSONObject.NULL -> null
      else -> value
    }
  }

  private companion object {
    /**
     * The lock lives in the companion, so every module instance serializes the copy on the same
     * object.
     */
    val RULES_COPY_LOCK = Any()
  }
}
