/*
 * Turns a stream of 16 kHz mono 16-bit PCM byte chunks into speech and silence state. It cuts the
 * stream into 512-sample windows and asks SileroVadDetector for a probability on each one. It then
 * applies hysteresis, using a start duration, an end duration and a lower exit threshold. Bytes
 * that do not fill a whole window are kept in pendingBytes and placed in front of the next chunk.
 * Each process call returns a state map with at most one event. process and release share one
 * lock, and process returns null after release.
 */
package expo.modules.streamaudio

import android.content.Context

internal class NativeVadProcessor private constructor(
  private val detector: SileroVadDetector,
  inputThreshold: Float,
  private val speechStartMs: Int,
  private val speechEndMs: Int
) {
  private val lifecycleLock = Any()
  /**
   * Clamped into [0.05, 0.95], so 0.5 stays 0.5 while 1.2 becomes 0.95.
   */
  private val threshold = inputThreshold.coerceIn(0.05f, 0.95f)
  /**
   * While speaking, frames only need to reach this lower value, which gives hysteresis: threshold
   * 0.5 gives 0.35, and threshold 0.1 gives -0.05, which is raised to 0.01.
   */
  private val exitThreshold = (this.threshold - 0.15f).coerceAtLeast(0.01f)
  /**
   * 512 samples at 16000 Hz last 32 ms.
   */
  private val frameMs = 32
  // One detector window: 512 samples of 16-bit PCM.
  private val frameBytes = 512 * 2

  private var pendingBytes = ByteArray(0)
  private var speaking = false
  private var speechRunMs = 0
  private var silenceMs = 0
  private var activeMs = 0
  private var lastProbability = 0f
  private var released = false

  fun process(chunk: ByteArray): Map<String, Any>? = synchronized(lifecycleLock) {
    if (released || chunk.isEmpty()) {
      return null
    }

    val combined = if (pendingBytes.isEmpty()) chunk else pendingBytes + chunk
    // Largest whole multiple of frameBytes, so 2500 bytes gives 2048 framed bytes and 452 bytes
    // carried over.
    val framedSize = combined.size - combined.size % frameBytes
    if (framedSize <= 0) {
      pendingBytes = combined
      // Less than one window is available, so the current state is reported with no event and no
      // counters change.
      return buildPayload(speaking, null)
    }

    var speechEvent: String? = null
    var anySpeech = false

    var offset = 0
    while (offset < framedSize) {
      val probability = detector.process(pcm16ToFloat(combined, offset, frameBytes))
      offset += frameBytes
      // A failed or rejected window is skipped without touching any counter.
      if (probability == null) {
        continue
      }

      lastProbability = probability
      val passesThreshold = if (speaking) {
        probability >= exitThreshold
      } else {
        probability >= threshold
      }

      if (passesThreshold) {
        silenceMs = 0
        anySpeech = true
        if (speaking) {
          activeMs += frameMs
        } else {
          speechRunMs += frameMs
          // With speechStartMs 96, three passing frames in a row (32, 64, 96) start speech.
          if (speechRunMs >= speechStartMs) {
            speaking = true
            activeMs = speechRunMs
            // Only the first transition in a call is reported, so a start followed by an end in
            // the same chunk yields only "speechStart".
            if (speechEvent == null) {
              speechEvent = "speechStart"
            }
          }
        }
      } else {
        // A failing frame resets the run, so starting speech needs consecutive passing frames.
        speechRunMs = 0
        if (speaking) {
          silenceMs += frameMs
          if (silenceMs >= speechEndMs) {
            speaking = false
            activeMs = 0
            if (speechEvent == null) {
              speechEvent = "speechEnd"
            }
          }
        } else {
          silenceMs += frameMs
        }
      }
    }

    pendingBytes = combined.copyOfRange(framedSize, combined.size)
    // "speech" is also true when frames passed in this chunk but speech has not started yet.
    return buildPayload(speaking || anySpeech, speechEvent)
  }

  fun release(): Unit = synchronized(lifecycleLock) {
    if (released) {
      return
    }

    released = true
    detector.release()
    pendingBytes = ByteArray(0)
  }

  /**
   * Reads little-endian signed samples and scales them into [-1, 1): the low byte is masked and
   * the high byte keeps the sign, so bytes 0x00, 0x80 give -32768, which becomes -1.0.
   */
  private fun pcm16ToFloat(bytes: ByteArray, offset: Int, byteLength: Int): FloatArray {
    val samples = FloatArray(byteLength / 2)
    var byteIndex = offset
    for (index in samples.indices) {
      val low = bytes[byteIndex].toInt() and 0xff
      val high = bytes[byteIndex + 1].toInt() shl 8
      val sample = (high or low).toShort()
      samples[index] = sample.toFloat() / 32768f
      byteIndex += 2
    }

    return samples
  }

  private fun buildPayload(
    speech: Boolean,
    event: String?
  ): Map<String, Any> =
    mutableMapOf<String, Any>(
      "speech" to speech,
      "activeMs" to activeMs,
      "silenceMs" to silenceMs,
      "probability" to lastProbability,
      "frameMs" to frameMs
    ).apply {
      if (event != null) {
        put("event", event)
      }
    }

  companion object {
    fun create(
      context: Context,
      sampleRate: Int,
      channels: Int,
      threshold: Float,
      speechStartMs: Int,
      speechEndMs: Int
    ): NativeVadProcessor? {
      // Only 16 kHz mono matches the detector's window, so any other format returns null and
      // callers must handle that.
      if (sampleRate != 16000 || channels != 1) {
        return null
      }

      val detector = SileroVadDetector.create(context) ?: return null
      return NativeVadProcessor(
        detector = detector,
        inputThreshold = threshold,
        speechStartMs = speechStartMs,
        speechEndMs = speechEndMs
      )
    }
  }
}
