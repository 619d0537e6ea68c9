/*
 * Loads the "mathspeech" native library on first use and declares its JSON-returning calls.
 */
package expo.modules.mathspeech

object MathSpeechNative {
  init {
    System.loadLibrary("mathspeech")
  }

  external fun info(): String
  external fun compile(mathml: String, rulesDir: String, style: String): String
}
