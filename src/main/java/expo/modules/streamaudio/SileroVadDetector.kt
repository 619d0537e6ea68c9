/*
 * Runs an ONNX voice-activity model through ONNX Runtime on 512-sample float windows and returns a
 * speech probability for each one. Between calls it keeps the model's recurrent state and the last
 * 64 input samples, so windows must arrive in stream order. create loads the model from app assets
 * into a single-threaded session. process and release share a lock, and failures return null
 * instead of throwing.
 */
package expo.modules.streamaudio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.FloatBuffer
import java.nio.LongBuffer

internal class SileroVadDetector private constructor(
  private val session: OrtSession,
  private val env: OrtEnvironment
) {
  private val lifecycleLock = Any()
  /**
   * 256 floats hold two layers of 128 values each, matching the [2, 1, 128] state tensor built in
   * infer.
   */
  private var state = FloatArray(256)
  private var context = FloatArray(WINDOW_CONTEXT_SIZE)
  private var released = false

  fun process(window: FloatArray): Float? = synchronized(lifecycleLock) {
    // A wrong-size window returns null, which NativeVadProcessor treats as a skipped frame.
    if (released || window.size != FRAME_SIZE) {
      return null
    }

    // The model input is the previous window's tail followed by the new window.
    val input = FloatArray(INPUT_SIZE)
    context.copyInto(input, destinationOffset = 0)
    window.copyInto(input, destinationOffset = WINDOW_CONTEXT_SIZE)
    return infer(input)
  }

  private fun infer(input: FloatArray): Float? {
    return try {
      // The map keys "input", "state" and "sr" must match the model's input names; result 0 is
      // read as the probability and result 1 as the next state.
      OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, INPUT_SIZE.toLong())).use { inputTensor ->
        OnnxTensor.createTensor(env, FloatBuffer.wrap(state), longArrayOf(2, 1, 128)).use { stateTensor ->
        OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(SAMPLE_RATE.toLong())), longArrayOf()).use { srTensor ->
          session.run(
            mapOf(
              "input" to inputTensor,
              "state" to stateTensor,
              "sr" to srTensor
            )
          ).use { result ->
            val output = result.get(0).value as Array<FloatArray>
            val probability = output[0][0]
            val nextState = result.get(1).value as Array<Array<FloatArray>>

            // Each layer's 128 values are copied back into the flat state array so the next window
            // continues from this one.
            for (layer in 0 until 2) {
              val layerState = nextState[layer][0]
              layerState.copyInto(state, destinationOffset = layer * 128)
            }

            // Keeps input indices 512 to 575, the last 64 samples, as context for the next window.
            input.copyInto(context, destinationOffset = 0, startIndex = FRAME_SIZE, endIndex = INPUT_SIZE)
            probability
          }
        }
        }
      }
    } catch (throwable: Throwable) {
      // On failure, state and context stay unchanged and the window yields null.
      Log.w("ExampleStreamAudio", "Silero VAD inference failed", throwable)
      null
    }
  }

  fun release(): Unit = synchronized(lifecycleLock) {
    if (released) {
      return
    }

    released = true
    // Errors from closing the session are ignored, and process returns null from now on.
    runCatching { session.close() }
  }

  companion object {
    private const val SAMPLE_RATE = 16000
    private const val FRAME_SIZE = 512
    private const val WINDOW_CONTEXT_SIZE = 64
    private const val INPUT_SIZE = FRAME_SIZE + WINDOW_CONTEXT_SIZE

    fun create(context: Context): SileroVadDetector? =
      try {
        val modelBytes = context.assets.open("stream-audio/silero_vad_16k.onnx").use { input ->
          input.readBytes()
        }

        val environment = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions().apply {
          setIntraOpNumThreads(1)
          setInterOpNumThreads(1)
        }

        // use closes the session options once the session has been created from the model bytes.
        SileroVadDetector(
          session = options.use { environment.createSession(modelBytes, it) },
          env = environment
        )
      } catch (throwable: Throwable) {
        Log.w("ExampleStreamAudio", "Silero VAD session init failed", throwable)
        null
      }
  }
}
