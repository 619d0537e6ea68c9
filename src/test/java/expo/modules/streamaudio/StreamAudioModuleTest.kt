/*
 * Exercises TifenxiaStreamAudio through the Host: PCM playback with progress events, microphone
 * recording fed from a WAV file, voice activity detection over the recorded chunks, and the voice
 * audio route. Recording tests point the host's microphone at a file, start recording, poll until
 * the expected number of onRecordingPcm events has arrived, then stop. Playback tests enqueue
 * base64 PCM and read the last onPlaybackProgress event. After each test, tearDown destroys the
 * module through the host.
 */
package expo.modules.streamaudio

import android.content.Context
import android.media.AudioManager
import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.example.nativehost.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Playback, recording with voice activity, and the voice route, through the example host. */
@RunWith(RobolectricTestRunner::class)
class StreamAudioModuleTest {
  private lateinit var host: Host
  private val module get() = host.expoModules.getValue("TifenxiaStreamAudio")

  @Before
  fun setUp() {
    host = Host {}
  }

  @After
  fun tearDown() {
    host.line("host.destroy [\"TifenxiaStreamAudio\"]")
  }

  private fun call(line: String) = host.line("TifenxiaStreamAudio.$line")

  @Suppress("UNCHECKED_CAST")
  private fun events(name: String) = module.sentEvents.filter { it.first == name }.map { it.second as Map<String, Any?> }

  /**
   * Packs 16-bit little-endian samples, two bytes each, truncating each Int to a Short.
   */
  private fun pcm(samples: List<Int>): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

  /**
   * NO_WRAP keeps the base64 free of line breaks, so it stays inside the single command line.
   */
  private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  /** Records [wav] in half-second chunks until every chunk has come, and returns their events. */
  private fun record(wav: File, options: String): List<Map<String, Any?>> {
    host.line("host.microphone [\"$wav\"]")
    // At 16000 Hz mono, a 500 ms chunk holds 8000 samples. options is appended as is, so it must
    // begin with a comma.
    call("startRecording [{\"sampleRate\": 16000, \"channels\": 1, \"chunkMs\": 500$options}]")
    // Ceiling division by 16000, the byte size of one 500 ms chunk of 16-bit mono at 16 kHz. The
    // square-wave file's 16000 samples, 32000 bytes, give 2 chunks.
    val chunks = (Host.pcm(wav).size + 15_999) / 16_000
    // Polls every 50 for at most 100 rounds and stops sleeping once enough chunks have come.
    repeat(100) { if (events("onRecordingPcm").size < chunks) host.line("host.sleep [50]") }
    call("stopRecording []")
    return events("onRecordingPcm")
  }

  private fun wav(samples: List<Int>): File {
    val data = pcm(samples)
    // The standard 44-byte PCM WAV header. The RIFF size is 36 plus the data size, the fmt chunk
    // is 16 bytes, format 1, one channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2,
    // and 16 bits per sample.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(data.size).array()
    return File.createTempFile("pcm", ".wav").apply { writeBytes(header + data) }
  }

  @Test
  fun `plays PCM and reports progress up to the frames it was given`() {
    assertEquals("resolve 1", call("start [{\"sampleRate\": 16000, \"playbackProfile\": \"media\"}]"))
    // 8000 mono frames at 16000 Hz are 500 ms of audio, which matches durationMs below.
    call("enqueue [\"${base64(pcm(List(8000) { 1000 }))}\"]")
    // After finish resolves, the last progress event shows all 8000 frames played and the session
    // inactive.
    assertEquals("resolve null", call("finish []"))
    val last = events("onPlaybackProgress").last()
    assertEquals(8000L, last["submittedFrames"])
    assertEquals(8000L, last["playedFrames"])
    assertEquals(500L, last["durationMs"])
    assertEquals(false, last["active"])
    assertEquals("reject ERR_UNEXPECTED: Cannot enqueue PCM after finish", call("enqueue [\"${base64(pcm(listOf(1)))}\"]"))
  }

  @Test
  fun `records chunks with levels, and voice activity marks the speech and not the silence`() {
    val chunks = record(File("example/speech.wav"), ", \"enableVad\": true")
    // Twelve 500 ms chunks of this file.
    assertEquals(12, chunks.size)
    val vad = chunks.map { it["vad"] as Map<*, *> }
    assertEquals(false, vad.first()["speech"])
    // The opening chunk is silence, below -90 dBFS.
    assertTrue((chunks.first()["dbfs"] as Double) < -90)
    val start = vad.indexOfFirst { it["event"] == "speechStart" }
    val end = vad.indexOfFirst { it["event"] == "speechEnd" }
    // Index 2 or 3 means speech starts 1 to 2 seconds in.
    assertTrue("speech starts after the first second: $start", start in 2..3)
    assertTrue((chunks[start]["dbfs"] as Double) > -40)
    assertTrue("speech ends in the trailing silence: $end", end in 8..10)
    // Every chunk from speechStart up to, but not including, the speechEnd chunk is marked as
    // speech.
    assertTrue(vad.subList(start, end).all { it["speech"] == true })
    assertEquals(false, vad.last()["speech"])
  }

  @Test
  fun `the voice route is communication mode on the speaker, and the session's end restores the route from before it`() {
    val audio = host.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    call("prepareVoiceRoute []")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    @Suppress("DEPRECATION")
    assertTrue(audio.isSpeakerphoneOn)
    call("start [{\"playbackProfile\": \"media\"}]")
    // Starting a media session leaves communication mode, and stopping it leaves the mode normal
    // with the speaker off.
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    call("stop []")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    @Suppress("DEPRECATION")
    assertFalse(audio.isSpeakerphoneOn)
  }

  @Test
  fun `only whole frames are submitted, and finish waiters settle with or without a session`() {
    assertEquals("resolve null", call("finish []"))
    call("start [{\"sampleRate\": 16000, \"channels\": 2}]")
    // Two channels of 16-bit samples take 4 bytes per frame, so 1023 bytes are 255 whole frames
    // with 3 bytes over.
    call("enqueue [\"${base64(ByteArray(1023))}\"]")
    assertEquals(255L, events("onPlaybackProgress").last()["submittedFrames"])
    call("enqueue [\"${base64(ByteArray(3))}\"]")
    // 3 bytes are less than one frame. The count stays 255, so the 3 left over from the previous
    // call are not joined with these into a 256th frame.
    assertEquals(255L, events("onPlaybackProgress").last()["submittedFrames"])
    assertEquals(255L, events("onPlaybackProgress").last()["writtenFrames"])
    // finish resolves again when called twice, and also with no session at all, as at the start of
    // this test.
    assertEquals("resolve null", call("finish []"))
    assertEquals("resolve null", call("finish []"))
    host.line("host.destroy [\"TifenxiaStreamAudio\"]")
    // After destroy, start and finish both reject, but with different codes.
    assertEquals("reject ERR_UNEXPECTED: 音频播放模块已销毁", call("start [{}]"))
    assertEquals("reject ERR_STREAM_AUDIO_PLAYBACK: 音频播放模块已销毁", call("finish []"))
  }

  @Test
  fun `levels are full scale for a full-scale square wave and the floor for silence`() {
    // A ±32767 square wave has RMS 32767, which is 1.0 of full scale, or 0 dBFS. The following
    // half second of zeros has RMS 0, reported at the -120 dBFS floor.
    val chunks = record(wav(List(8000) { if (it % 2 == 0) 32767 else -32767 } + List(8000) { 0 }), ", \"enableVad\": false")
    assertEquals(1.0, chunks[0]["rms"] as Double, 1e-9)
    assertEquals(0.0, chunks[0]["dbfs"] as Double, 1e-9)
    assertEquals(500.0, chunks[0]["durationMs"] as Double, 1e-9)
    assertEquals(0.0, chunks[1]["rms"] as Double, 1e-9)
    assertEquals(-120.0, chunks[1]["dbfs"] as Double, 1e-9)
    // With VAD off, chunks carry no vad entry.
    assertFalse(chunks[0].containsKey("vad"))
  }

  @Test
  fun `speech needs its start time to begin and its end time of silence to stop`() {
    // A 3000 ms end time outlasts the file's trailing silence, so speech starts but never ends.
    val held = record(File("example/speech.wav"), ", \"enableVad\": true, \"vadSpeechEndMs\": 3000").map { it["vad"] as Map<*, *> }
    assertTrue(held.any { it["event"] == "speechStart" })
    assertTrue(held.none { it["event"] == "speechEnd" })
    assertEquals(true, held.last()["speech"])

    // Clearing the events first means the second recording's events are read on their own.
    module.sentEvents.clear()
    val never = record(File("example/speech.wav"), ", \"enableVad\": true, \"vadSpeechStartMs\": 10000").map { it["vad"] as Map<*, *> }
    assertTrue(never.none { it.containsKey("event") })
    // With a 10000 ms start time, speech never begins, so no chunk has an event and every activeMs
    // is the Int 0.
    assertTrue(never.all { it["activeMs"] == 0 })
  }
}
