/*
 * Streams 16-bit PCM both ways between JavaScript and Android audio: base64 chunks are decoded and
 * played through a streaming AudioTrack, and microphone audio from an AudioRecord is sent back as
 * base64 events. Playback work runs on one single-threaded scheduled executor. JS calls submit a
 * command to it and block for the result, queued chunks are written in non-blocking steps, a 50 ms
 * timer reports progress, and finish waiters are polled until every submitted frame is written and
 * played. Recording runs on its own executor thread under a lifecycle lock. Both sides share one
 * audio session (focus, mode, speaker route) that is taken before either starts and restored once
 * neither remains. Focus loss, write or read errors and drain timeouts all lead to one terminal
 * path that stops both sides, releases the session and emits onAudioError.
 */
package expo.modules.streamaudio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class StreamAudioModule : Module() {
  /**
   * Because this executor has a single thread, its commands, timers and write steps never overlap.
   * The queue, waiters, frame counters and task handles below are therefore only changed from its
   * tasks and need no lock.
   */
  internal val playbackWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
  /**
   * Volatile because the session release checks and the recording side read it from threads other
   * than the playback worker.
   */
  @Volatile private var audioTrack: AudioTrack? = null
  /**
   * Volatile because the capture loop compares it with its own recorder on every pass to notice
   * that it was stopped or replaced.
   */
  @Volatile private var recorder: AudioRecord? = null
  private var recorderExecutor: ExecutorService? = null
  private var recorderTask: Future<*>? = null
  /**
   * Frames accepted by enqueue, counted before any byte reaches the track. Each finish waiter
   * takes this as its target.
   */
  private var submittedFrames = 0L
  /**
   * Frames actually accepted by AudioTrack.write, counted in whole frames.
   */
  private var writtenFrames = 0L
  /**
   * Bytes of a frame that was only partly written, carried into the next count. With 4-byte
   * frames, writes of 6 and then 2 bytes count 1 frame with 2 bytes left over, then a second frame
   * with nothing left over.
   */
  private var writtenByteRemainder = 0
  /**
   * Atomic because the capture thread polls it while the recorder lifecycle sets and clears it
   * from other threads.
   */
  private val recording = AtomicBoolean(false)
  /**
   * Kept so that a track built later starts at volume 0 when muting was set earlier.
   */
  private var muted = false

  /**
   * Raised on every start, and on every stop that had anything to tear down. Waiters and the
   * progress timer compare it to tell a stale session from the current one.
   */
  private var playbackSessionId = 0L
  private var channels = 1
  private var sampleRate = 24000

  /**
   * One entry per pending finish call, each holding the promise that is settled once its target
   * frames have played.
   */
  private val playbackDrainWaiters = mutableListOf<PlaybackDrainWaiter>()
  private var playbackDrainCheckTask: ScheduledFuture<*>? = null
  /**
   * Set by finish; from then on enqueue throws until the player is stopped or restarted.
   */
  private var playbackFinishRequested = false
  /**
   * Latched once a progress event reports active, so the state survives a later finish request.
   */
  private var playbackProgressActive = false
  private var playbackProgressTask: ScheduledFuture<*>? = null
  private val playbackWriteQueue = ArrayDeque<PendingPlaybackWrite>()
  private var playbackWriteTask: ScheduledFuture<*>? = null
  /**
   * The last reported active state, published atomically for the capture thread's playbackActive
   * field.
   */
  private val playbackActiveSnapshot = AtomicBoolean(false)
  /**
   * Events and focus callbacks are delivered on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Serializes recorder start and stop so one recorder is torn down fully before the next is
   * built.
   */
  private val recorderLifecycleLock = Any()
  /**
   * Guards the focus request, the held flag, the active profile and the saved route values.
   */
  private val audioSessionLock = Any()
  private var activeAudioSessionProfile: StreamAudioPlaybackProfile? = null
  private var audioFocusRequest: AudioFocusRequest? = null
  private var audioFocusHeld = false
  private var previousAudioMode: Int? = null
  private var previousSpeakerphoneOn: Boolean? = null
  /**
   * Allows only one terminal failure to be pending or running at a time. Reports raised while one
   * is in flight are dropped.
   */
  private val terminalFailureScheduled = AtomicBoolean(false)
  /**
   * Any focus change other than a full gain, including a transient loss or ducking, ends the whole
   * session while focus is held. It is delivered on the main handler.
   */
  private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    if (focusChange != AudioManager.AUDIOFOCUS_GAIN && hasActiveAudioSession()) {
      // The cleanup is handed to the playback worker, because this callback runs on the main
      // thread.
      scheduleTerminalAudioFailure(
        code = "audio_focus_lost",
        context = "audio focus change $focusChange",
        error = IllegalStateException("Audio focus was lost"),
      )
    }
  }
  /**
   * Created for each recording when VAD is enabled, fed every captured chunk, and released by the
   * capture task when that task exits.
   */
  private var vadProcessor: NativeVadProcessor? = null
  /**
   * Effects are attached to the recorder's audio session and released whenever the recorder stops
   * or fails to start.
   */
  private var echoCanceler: AcousticEchoCanceler? = null
  private var noiseSuppressor: NoiseSuppressor? = null
  private var gainControl: AutomaticGainControl? = null

  override fun definition() = ModuleDefinition {
    Name("TifenxiaStreamAudio")

    Events("onRecordingPcm", "onPlaybackProgress", "onAudioError")

    // Switches to communication mode with the speaker route without requesting focus. The route
    // from before the change is saved for a later release to restore.
    AsyncFunction("prepareVoiceRoute") {
      configureVoiceSpeakerRoute()
    }

    // Defaults are 24000 Hz mono. The call blocks until the worker has built the track and returns
    // the new playback session id.
    AsyncFunction("start") { options: Map<String, Any?> ->
      val inputSampleRate = (options["sampleRate"] as? Number)?.toInt() ?: 24000
      val inputChannels = (options["channels"] as? Number)?.toInt() ?: 1
      val playbackProfile = StreamAudioPlaybackProfile.from(options["playbackProfile"] as? String)
      (runPlaybackCommand(
        StartPlayerCommand(this@StreamAudioModule, inputSampleRate, inputChannels, playbackProfile),
      ) as Number).toLong()
    }

    // The base64 text is decoded on the calling thread; only the decoded bytes go to the worker.
    AsyncFunction("enqueue") { base64: String ->
      val chunk = Base64.decode(base64, Base64.DEFAULT)
      runPlaybackCommand(EnqueuePcmCommand(this@StreamAudioModule, chunk))
    }

    AsyncFunction("setMuted") { nextMuted: Boolean ->
      runPlaybackCommand(SetMutedCommand(this@StreamAudioModule, nextMuted))
    }

    // Does not block a thread while audio drains. The promise is settled later by the worker, or
    // rejected when the module is already destroyed.
    AsyncFunction("finish") Async@ { promise: Promise ->
      drainQueuedAudio(promise)
    }

    AsyncFunction("stop") {
      runPlaybackCommand(StopPlayerCommand(this@StreamAudioModule))
    }

    // Defaults are 16000 Hz mono, 200 ms chunks, voice processing and level events on, and VAD
    // off. Recording starts on the calling thread under the recorder lock, not on the playback
    // worker.
    AsyncFunction("startRecording") { options: Map<String, Any?> ->
      val inputSampleRate = (options["sampleRate"] as? Number)?.toInt() ?: 16000
      val inputChannels = (options["channels"] as? Number)?.toInt() ?: 1
      val chunkMs = (options["chunkMs"] as? Number)?.toInt() ?: 200
      val enableVoiceProcessing = options["enableVoiceProcessing"] as? Boolean ?: true
      val emitLevelEvents = options["emitLevelEvents"] as? Boolean ?: true
      val enableVad = options["enableVad"] as? Boolean ?: false
      val vadThreshold = (options["vadThreshold"] as? Number)?.toFloat() ?: 0.5f
      val vadSpeechStartMs = (options["vadSpeechStartMs"] as? Number)?.toInt() ?: 120
      val vadSpeechEndMs = (options["vadSpeechEndMs"] as? Number)?.toInt() ?: 700
      startRecorder(
        inputSampleRate,
        inputChannels,
        chunkMs,
        enableVoiceProcessing,
        emitLevelEvents,
        enableVad,
        vadThreshold,
        vadSpeechStartMs,
        vadSpeechEndMs,
      )
    }

    AsyncFunction("stopRecording") {
      stopRecorder()
    }

    // The recorder stops, playback stops on the worker with its failure ignored, the session is
    // released and the worker shut down. Pending main-thread posts are then removed, so no events
    // are sent after destroy.
    OnDestroy {
      StreamAudioDestroyHandler(this@StreamAudioModule, this).invoke()
      mainHandler.removeCallbacksAndMessages(null)
    }
  }

  /**
   * Runs one command on the playback worker and waits for it. An interrupt while waiting does not
   * abandon the command: the wait repeats, and the interrupt flag is set again before returning or
   * throwing. Runtime exceptions and errors from the command are rethrown unchanged, and other
   * causes are wrapped in IllegalStateException.
   */
  internal fun runPlaybackCommand(command: () -> Any?): Any? {
    // Fails with a readable message before submit could reject work after destroy.
    check(!playbackWorker.isShutdown) { "音频播放模块已销毁" }
    val future = playbackWorker.submit(Callable(command))
    var interrupted = false

    while (true) {
      try {
        val result = future.get()
        if (interrupted) Thread.currentThread().interrupt()
        return result
      } catch (error: InterruptedException) {
        interrupted = true
      } catch (error: ExecutionException) {
        if (interrupted) Thread.currentThread().interrupt()
        val cause = error.cause ?: error
        when (cause) {
          is RuntimeException -> throw cause
          is Error -> throw cause
          else -> throw IllegalStateException(cause.message, cause)
        }
      }
    }
  }

  /**
   * Replaces any current player: the old one is stopped first, so its waiters are resolved and the
   * session id moves on. Then the session is activated and a new streaming track is built and
   * started.
   */
  internal fun startPlayerOnWorker(
    nextSampleRate: Int,
    nextChannels: Int,
    requestedPlaybackProfile: StreamAudioPlaybackProfile,
  ): Long {
    stopPlayerOnWorker()
    // While the microphone is in use, playback is forced onto the voice-communication profile so
    // both sides share one session and route.
    val playbackProfile = if (recording.get() || recorder != null) {
      StreamAudioPlaybackProfile.VOICE_COMMUNICATION
    } else {
      requestedPlaybackProfile
    }
    activateAudioSession(playbackProfile)

    sampleRate = nextSampleRate
    channels = nextChannels
    playbackSessionId += 1
    submittedFrames = 0
    writtenFrames = 0
    writtenByteRemainder = 0
    // Only a channel count of exactly 2 gives stereo; every other value plays as mono.
    val channelMask = if (nextChannels == 2) {
      AudioFormat.CHANNEL_OUT_STEREO
    } else {
      AudioFormat.CHANNEL_OUT_MONO
    }
    // The buffer is at least one byte per sample-rate unit, then doubled. At 24000 Hz mono 16-bit
    // audio, 24000 bytes is 0.5 s, so the track buffer holds 1 s when the platform minimum is
    // smaller.
    val minSize = AudioTrack.getMinBufferSize(
      nextSampleRate,
      channelMask,
      AudioFormat.ENCODING_PCM_16BIT,
    ).coerceAtLeast(nextSampleRate)

    try {
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(
              if (playbackProfile == StreamAudioPlaybackProfile.MEDIA) {
                AudioAttributes.USAGE_MEDIA
              } else {
                AudioAttributes.USAGE_VOICE_COMMUNICATION
              },
            )
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(nextSampleRate)
            .setChannelMask(channelMask)
            .build(),
        )
        .setBufferSizeInBytes(minSize * 2)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      track.setVolume(if (muted) 0f else 1f)
      track.play()
      audioTrack = track
    } catch (error: Throwable) {
      audioTrack = null
      releaseAudioSessionIfIdle()
      throw error
    }
    playbackActiveSnapshot.set(false)
    // For example, with id 3 and a track already playing, the stop raises it to 4 and the start to
    // 5, so 5 is returned.
    return playbackSessionId
  }

  private fun configureVoiceSpeakerRoute() {
    val context = appContext.reactContext ?: return
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
    synchronized(audioSessionLock) {
      // The route state from before this change is the one a session's release restores.
      if (previousAudioMode == null) {
        previousAudioMode = audioManager.mode
        @Suppress("DEPRECATION")
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= 31) {
          previousCommunicationDevice = audioManager.communicationDevice
        }
      }
      configureVoiceSpeakerRoute(audioManager)
    }
  }

  /**
   * Throws when there is no React context, so activation cannot go on without an AudioManager.
   */
  private fun requireAudioManager(): AudioManager =
    appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: throw IllegalStateException("AudioManager is unavailable")

  /**
   * Takes transient audio focus for the profile and applies its route. When the same profile
   * already holds focus, only the route is applied again; a change of profile, such as MEDIA to
   * voice, gives up focus and requests it anew. On denial or a route failure, the saved route is
   * restored and the error is thrown.
   */
  private fun activateAudioSession(profile: StreamAudioPlaybackProfile) {
    synchronized(audioSessionLock) {
      val audioManager = requireAudioManager()
      if (activeAudioSessionProfile == profile && audioFocusHeld) {
        configureAudioRoute(audioManager, profile)
        return
      }

      // Remember the route state once so it can be restored on release.
      if (previousAudioMode == null) {
        previousAudioMode = audioManager.mode
        @Suppress("DEPRECATION")
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        if (Build.VERSION.SDK_INT >= 31) {
          previousCommunicationDevice = audioManager.communicationDevice
        }
      }

      abandonAudioFocusLocked(audioManager)
      // On API 26 and later the request object is kept, because abandoning focus needs that same
      // object.
      val focusGranted = if (Build.VERSION.SDK_INT >= 26) {
        val usage = if (profile == StreamAudioPlaybackProfile.MEDIA) {
          AudioAttributes.USAGE_MEDIA
        } else {
          AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        val request = AudioFocusRequest.Builder(
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        )
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(usage)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build(),
          )
          .setAcceptsDelayedFocusGain(false)
          .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
          .build()
        audioFocusRequest = request
        audioManager.requestAudioFocus(request)
      } else {
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(
          audioFocusChangeListener,
          if (profile == StreamAudioPlaybackProfile.MEDIA) {
            AudioManager.STREAM_MUSIC
          } else {
            AudioManager.STREAM_VOICE_CALL
          },
          AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        )
      }

      // A denied request leaves nothing held, and the forced release restores the route that was
      // saved just above.
      if (focusGranted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        audioFocusRequest = null
        releaseAudioSession(force = true)
        throw IllegalStateException("Audio focus request was denied")
      }
      audioFocusHeld = true
      activeAudioSessionProfile = profile
      try {
        configureAudioRoute(audioManager, profile)
      } catch (error: Throwable) {
        releaseAudioSession(force = true)
        throw error
      }
    }
  }

  /**
   * MEDIA leaves any communication device and returns to normal mode; every other profile uses the
   * voice speaker route.
   */
  private fun configureAudioRoute(audioManager: AudioManager, profile: StreamAudioPlaybackProfile) {
    if (profile == StreamAudioPlaybackProfile.MEDIA) {
      if (Build.VERSION.SDK_INT >= 31) {
        audioManager.clearCommunicationDevice()
      }
      audioManager.mode = AudioManager.MODE_NORMAL
    } else {
      configureVoiceSpeakerRoute(audioManager)
    }
  }

  /**
   * Any output that is not the earpiece, the built-in speaker or of unknown type counts as
   * external, such as a wired or Bluetooth headset.
   */
  private fun isExternalAudioDevice(device: AudioDeviceInfo): Boolean =
    device.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE &&
      device.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER &&
      device.type != AudioDeviceInfo.TYPE_UNKNOWN

  /**
   * Communication mode is set first. On API 31 and later the route goes through the communication
   * device, and the speakerphone flag is a fallback when no speaker is offered or selecting it
   * fails. Earlier versions turn on the speakerphone only when no Bluetooth or wired headset is in
   * use.
   */
  private fun configureVoiceSpeakerRoute(audioManager: AudioManager) {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    if (Build.VERSION.SDK_INT >= 31) {
      // Keep headsets and other external devices; otherwise prefer the built-in speaker.
      val activeDevice = audioManager.communicationDevice
      if (activeDevice != null && isExternalAudioDevice(activeDevice)) {
        return
      }

      val speaker = audioManager.availableCommunicationDevices
        .firstOrNull { device ->
          device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        }
      if (speaker == null || !audioManager.setCommunicationDevice(speaker)) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = true
      }
      return
    }

    @Suppress("DEPRECATION")
    if (
      !audioManager.isBluetoothScoOn &&
      !audioManager.isBluetoothA2dpOn &&
      !audioManager.isWiredHeadsetOn
    ) {
      audioManager.isSpeakerphoneOn = true
    }
  }

  private fun hasActiveAudioSession(): Boolean = synchronized(audioSessionLock) {
    audioFocusHeld && activeAudioSessionProfile != null
  }

  /**
   * Releases the session only when there is no track, no recording flag and no recorder.
   */
  private fun releaseAudioSessionIfIdle() {
    val playing = audioTrack != null
    if (!playing && !recording.get() && recorder == null) {
      releaseAudioSession(force = false)
    }
  }

  /**
   * A forced release always restores; an unforced one returns while playback or the microphone
   * still uses audio. The device, mode and speakerphone values are restored one by one, each
   * guarded so one failure does not skip the rest. The saved values are then cleared, so the next
   * activation saves the route as it is at that time.
   */
  internal fun releaseAudioSession(force: Boolean) {
    synchronized(audioSessionLock) {
      if (!force && (audioTrack != null || recording.get() || recorder != null)) return
      val audioManager = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      val restoredMode = previousAudioMode
      val restoredSpeaker = previousSpeakerphoneOn
      val restoredCommunicationDevice =
        if (Build.VERSION.SDK_INT >= 31) previousCommunicationDevice else null
      if (audioManager != null) {
        abandonAudioFocusLocked(audioManager)
        if (Build.VERSION.SDK_INT >= 31) {
          if (restoredCommunicationDevice != null) {
            runCatching { audioManager.setCommunicationDevice(restoredCommunicationDevice) }
          } else {
            runCatching { audioManager.clearCommunicationDevice() }
          }
        }
        restoredMode?.let { runCatching { audioManager.mode = it } }
        @Suppress("DEPRECATION")
        restoredSpeaker?.let { runCatching { audioManager.isSpeakerphoneOn = it } }
      } else {
        // Without an AudioManager nothing can be abandoned or restored, so only the bookkeeping is
        // reset.
        audioFocusHeld = false
        audioFocusRequest = null
      }
      activeAudioSessionProfile = null
      previousAudioMode = null
      previousSpeakerphoneOn = null
      previousCommunicationDevice = null
    }
  }

  private var previousCommunicationDevice: AudioDeviceInfo? = null

  /**
   * The caller must hold audioSessionLock. The held flag is cleared even if abandoning fails.
   */
  private fun abandonAudioFocusLocked(audioManager: AudioManager) {
    audioFocusHeld = false
    if (Build.VERSION.SDK_INT >= 26) {
      audioFocusRequest?.let { request -> runCatching { audioManager.abandonAudioFocusRequest(request) } }
    } else {
      @Suppress("DEPRECATION")
      runCatching { audioManager.abandonAudioFocus(audioFocusChangeListener) }
    }
    audioFocusRequest = null
  }

  /**
   * Used from threads other than the worker: the focus listener on the main thread and the capture
   * thread. The cleanup is queued on the worker. If the worker is already shut down, or refuses
   * the task, only the error event is sent. The flag is reset when the work ends, so a later
   * failure can be reported.
   */
  private fun scheduleTerminalAudioFailure(
    code: String,
    context: String,
    error: Throwable,
  ) {
    if (!terminalFailureScheduled.compareAndSet(false, true)) return
    if (playbackWorker.isShutdown) {
      emitAudioError(code, context, error)
      terminalFailureScheduled.set(false)
      return
    }
    runCatching {
      playbackWorker.execute {
        try {
          stopPlayerOnWorker(error)
          stopRecorder()
          releaseAudioSession(force = true)
          emitAudioError(code, context, error)
        } finally {
          terminalFailureScheduled.set(false)
        }
      }
    }.onFailure {
      emitAudioError(code, context, error)
      terminalFailureScheduled.set(false)
    }
  }

  /**
   * Runs the same cleanup as the scheduled path, inline, for failures found on the worker itself.
   * Passing the error to the stop makes it reject pending finish promises instead of resolving
   * them.
   */
  private fun failAudioSessionOnWorker(
    code: String,
    context: String,
    error: Throwable,
  ) {
    if (!terminalFailureScheduled.compareAndSet(false, true)) return
    try {
      stopPlayerOnWorker(error)
      stopRecorder()
      releaseAudioSession(force = true)
      emitAudioError(code, context, error)
    } finally {
      terminalFailureScheduled.set(false)
    }
  }

  /**
   * Every error sent this way is marked not recoverable.
   */
  private fun emitAudioError(code: String, context: String, error: Throwable) {
    mainHandler.post {
      sendEvent(
        "onAudioError",
        mapOf(
          "code" to code,
          "context" to context,
          "message" to (error.message ?: "Native audio session failed"),
          "recoverable" to false,
        ),
      )
    }
  }

  /**
   * Without a track the chunk is silently ignored. Partial frames are not carried into the next
   * chunk. With stereo audio (4-byte frames) a 10-byte chunk queues 8 bytes, which is 2 frames,
   * while a 3-byte chunk queues nothing.
   */
  internal fun enqueueOnWorker(chunk: ByteArray) {
    val track = audioTrack ?: return
    if (playbackFinishRequested) throw IllegalStateException("Cannot enqueue PCM after finish")
    val bytesPerFrame = maxOf(1, channels) * 2
    // Drop a trailing partial frame.
    val completeFrameBytes = (chunk.size / bytesPerFrame) * bytesPerFrame
    if (completeFrameBytes > 0) {
      val frameCount = completeFrameBytes / bytesPerFrame
      submittedFrames += frameCount
      // A copy is made only when bytes have to be cut.
      val normalized = if (completeFrameBytes == chunk.size) chunk else chunk.copyOf(completeFrameBytes)
      playbackWriteQueue.addLast(PendingPlaybackWrite(track, normalized, bytesPerFrame))
      schedulePlaybackWriteOnWorker()
      startPlaybackProgressTimerOnWorker()
      // Reports activity right away, without waiting for the first timer tick.
      emitPlaybackProgressOnWorker(active = true)
    }
  }

  /**
   * The track volume is only changed when a track exists; the flag always applies to the next
   * track.
   */
  internal fun setMutedOnWorker(nextMuted: Boolean) {
    muted = nextMuted
    audioTrack?.runCatching { setVolume(if (nextMuted) 0f else 1f) }
  }

  /**
   * Tears down playback and settles every pending finish, with drainError or success. hadProgress
   * is true whenever there is a track, even one that never received data. In that case a final
   * inactive event is sent and the session id is raised; a stop with nothing to tear down leaves
   * the id unchanged.
   */
  internal fun stopPlayerOnWorker(drainError: Throwable? = null) {
    val track = audioTrack
    val hadProgress = track != null ||
      submittedFrames != 0L ||
      writtenFrames != 0L ||
      playbackFinishRequested ||
      playbackProgressActive ||
      playbackDrainWaiters.isNotEmpty()
    if (hadProgress) emitPlaybackProgressOnWorker(active = false)
    // Cancelling the pending tasks first keeps later timer or write steps from touching the track
    // released below.
    stopPlaybackProgressTimerOnWorker()
    stopPlaybackDrainCheckOnWorker()
    stopPlaybackWriteOnWorker()
    playbackFinishRequested = false
    playbackProgressActive = false
    playbackActiveSnapshot.set(false)
    if (track != null) {
      runCatching { track.pause() }
      runCatching { track.flush() }
      runCatching { track.release() }
    }
    audioTrack = null
    if (hadProgress) playbackSessionId += 1
    submittedFrames = 0
    writtenFrames = 0
    writtenByteRemainder = 0
    playbackWriteQueue.clear()
    // Waiters are settled before the session may be released, so a waiting finish does not see a
    // half-released state.
    completePlaybackDrainWaitersOnWorker(drainError)
    releaseAudioSessionIfIdle()
  }

  /**
   * Any failure, whether the worker refuses the task or the drain request throws, rejects the
   * promise instead of being lost.
   */
  private fun drainQueuedAudio(promise: Promise) {
    if (playbackWorker.isShutdown) {
      rejectPlaybackPromise(promise, IllegalStateException("音频播放模块已销毁"))
      return
    }
    runCatching {
      playbackWorker.execute {
        runCatching {
          requestPlaybackDrainOnWorker(promise)
        }.onFailure { error ->
          rejectPlaybackPromise(promise, error)
        }
      }
    }.onFailure { error ->
      rejectPlaybackPromise(promise, error)
    }
  }

  /**
   * With no track, finish resolves at once. Otherwise finish is marked requested, the track is
   * told to play, and a waiter targets every frame submitted so far, then the first check runs
   * right away.
   */
  private fun requestPlaybackDrainOnWorker(promise: Promise) {
    val track = audioTrack
    if (track == null) {
      playbackActiveSnapshot.set(false)
      promise.resolve(null)
      return
    }

    playbackFinishRequested = true
    runCatching { track.play() }
    playbackDrainWaiters.add(
      PlaybackDrainWaiter(
        sessionId = playbackSessionId,
        targetFrames = submittedFrames,
        deadlineMs = System.currentTimeMillis() + playbackDrainTimeoutMsOnWorker(submittedFrames),
        promise = promise,
      ),
    )
    checkPlaybackDrainWaitersOnWorker()
  }

  /**
   * Fails the whole session when any waiter of the current session is past its deadline without
   * all its frames written and played. Otherwise it resolves finished waiters and, while some
   * remain, schedules another check 20 ms later, with at most one check pending.
   */
  private fun checkPlaybackDrainWaitersOnWorker() {
    if (playbackDrainWaiters.isEmpty()) {
      stopPlaybackDrainCheckOnWorker()
      return
    }

    val track = audioTrack
    val currentSessionId = playbackSessionId
    val playedFrames = if (track != null) readPlaybackHeadFramesOnWorker(track) else 0L
    val now = System.currentTimeMillis()
    val expired = playbackDrainWaiters.any { waiter ->
      waiter.sessionId == currentSessionId &&
        track != null &&
        (writtenFrames < waiter.targetFrames || playedFrames < waiter.targetFrames) &&
        now >= waiter.deadlineMs
    }
    if (expired) {
      failAudioSessionOnWorker(
        code = "playback_failed",
        context = "finish timeout",
        error = IllegalStateException("Timed out waiting for PCM playback to finish"),
      )
      return
    }

    // Waiters from older sessions, or with all target frames written and played, are done.
    val completedWaiters = playbackDrainWaiters.filter { waiter ->
      !(
        waiter.sessionId == currentSessionId &&
          track != null &&
          (writtenFrames < waiter.targetFrames || playedFrames < waiter.targetFrames)
      )
    }
    if (completedWaiters.isNotEmpty()) {
      playbackDrainWaiters.removeAll(completedWaiters.toSet())
      completedWaiters.forEach { waiter -> waiter.promise.resolve(null) }
    }

    // Once no waiter is left, both polling and the progress timer stop, and an inactive event
    // closes the stream.
    if (playbackDrainWaiters.isEmpty()) {
      stopPlaybackDrainCheckOnWorker()
      stopPlaybackProgressTimerOnWorker()
      emitPlaybackProgressOnWorker(active = false)
      return
    }

    if (playbackDrainCheckTask == null) {
      playbackDrainCheckTask = playbackWorker.schedule(
        {
          playbackDrainCheckTask = null
          checkPlaybackDrainWaitersOnWorker()
        },
        20,
        TimeUnit.MILLISECONDS,
      )
    }
  }

  /**
   * Copies and clears the list before settling, so the waiters list is already empty by the time
   * any promise is settled.
   */
  private fun completePlaybackDrainWaitersOnWorker(error: Throwable?) {
    if (playbackDrainWaiters.isEmpty()) return
    val waiters = playbackDrainWaiters.toList()
    playbackDrainWaiters.clear()
    waiters.forEach { waiter ->
      if (error == null) {
        waiter.promise.resolve(null)
      } else {
        rejectPlaybackPromise(waiter.promise, error)
      }
    }
  }

  private fun rejectPlaybackPromise(promise: Promise, error: Throwable) {
    promise.reject(
      "ERR_STREAM_AUDIO_PLAYBACK",
      error.message ?: "PCM playback failed",
      error,
    )
  }

  private fun stopPlaybackDrainCheckOnWorker() {
    playbackDrainCheckTask?.cancel(false)
    playbackDrainCheckTask = null
  }

  // Remaining audio duration plus 10 s of slack, but never less than 30 s.
  private fun playbackDrainTimeoutMsOnWorker(targetFrames: Long): Long {
    // At 24000 Hz, 720000 pending frames is 30000 ms, giving 40000 ms; 48000 pending frames is
    // 2000 ms, giving 12000 ms, which is raised to the 30000 ms floor.
    val playedFrames = audioTrack?.let { track -> readPlaybackHeadFramesOnWorker(track) } ?: 0L
    val pendingFrames = maxOf(0L, targetFrames - playedFrames)
    return maxOf(30_000L, framesToMs(pendingFrames, sampleRate) + 10_000L)
  }

  /**
   * At most one timer runs, bound to the session id it started in. It fires at once and then every
   * 50 ms, emits progress and checks waiters, and cancels itself when the session changes or when
   * playback is inactive with no waiters left.
   */
  private fun startPlaybackProgressTimerOnWorker() {
    if (playbackProgressTask != null) return
    val currentSessionId = playbackSessionId
    playbackProgressTask = playbackWorker.scheduleAtFixedRate(
      {
        if (playbackSessionId != currentSessionId) {
          stopPlaybackProgressTimerOnWorker()
          return@scheduleAtFixedRate
        }
        val active = emitPlaybackProgressOnWorker(active = true)
        checkPlaybackDrainWaitersOnWorker()
        if (!active && playbackDrainWaiters.isEmpty()) {
          stopPlaybackProgressTimerOnWorker()
        }
      },
      0,
      50,
      TimeUnit.MILLISECONDS,
    )
  }

  private fun stopPlaybackProgressTimerOnWorker() {
    playbackProgressTask?.cancel(false)
    playbackProgressTask = null
  }

  /**
   * Played frames are the track head capped at the submitted count. Once active, the state stays
   * active as long as callers pass true, even after finish. To become active, playback needs no
   * pending finish, a track and at least one submitted frame. The returned state tells the timer
   * whether to keep running.
   */
  private fun emitPlaybackProgressOnWorker(active: Boolean): Boolean {
    val track = audioTrack
    val playedFrames = minOf(
      track?.let { readPlaybackHeadFramesOnWorker(it) } ?: 0L,
      submittedFrames,
    )
    val pendingFrames = maxOf(0L, submittedFrames - playedFrames)
    val bufferedFrames = maxOf(0L, submittedFrames - writtenFrames)
    val emitActive = active && (playbackProgressActive || !playbackFinishRequested && track != null && submittedFrames > 0)
    playbackProgressActive = emitActive
    playbackActiveSnapshot.set(emitActive)

    sendPlaybackProgressEvent(
      mapOf(
        "sessionId" to playbackSessionId,
        "sampleRate" to sampleRate,
        "channels" to channels,
        "playedFrames" to playedFrames,
        "submittedFrames" to submittedFrames,
        "writtenFrames" to writtenFrames,
        "pendingFrames" to pendingFrames,
        "currentTimeMs" to framesToMs(playedFrames, sampleRate),
        "durationMs" to framesToMs(submittedFrames, sampleRate),
        "timestampMs" to System.currentTimeMillis(),
        "active" to emitActive,
      ),
    )
    return emitActive
  }

  private fun sendPlaybackProgressEvent(payload: Map<String, Any?>) {
    mainHandler.post {
      sendEvent("onPlaybackProgress", payload)
    }
  }

  /**
   * Keeps at most one write step scheduled, and none while the queue is empty.
   */
  private fun schedulePlaybackWriteOnWorker(delayMs: Long = 0L) {
    if (playbackWriteTask != null || playbackWriteQueue.isEmpty()) return
    playbackWriteTask = playbackWorker.schedule(
      {
        playbackWriteTask = null
        pumpPlaybackWriteOnWorker()
      },
      delayMs,
      TimeUnit.MILLISECONDS,
    )
  }

  /**
   * Writes part of the oldest queued chunk without blocking and schedules the next step. A chunk
   * queued for an earlier track clears the whole queue. A write that accepts nothing is retried
   * after 5 ms, and a negative result or an exception ends the session through the worker failure
   * path.
   */
  private fun pumpPlaybackWriteOnWorker() {
    val pending = playbackWriteQueue.peekFirst() ?: return
    val track = audioTrack
    if (track == null || pending.track !== track) {
      playbackWriteQueue.clear()
      return
    }

    // Write at most 4 KiB per step, aligned to whole frames.
    val maxBytes = 4096
    // Rounds the step down to whole frames: 4096 for 2- or 4-byte frames, and 4092 for 6-byte
    // frames.
    val writableBytes = maxBytes - maxBytes % pending.bytesPerFrame
    val bytesToWrite = minOf(pending.bytes.size - pending.offset, writableBytes)
    val written = try {
      track.write(pending.bytes, pending.offset, bytesToWrite, AudioTrack.WRITE_NON_BLOCKING)
    } catch (error: RuntimeException) {
      failAudioSessionOnWorker(
        code = "playback_failed",
        context = "AudioTrack.write",
        error = error,
      )
      return
    }
    when {
      written < 0 -> {
        failAudioSessionOnWorker(
          code = "playback_failed",
          context = "AudioTrack.write",
          error = IllegalStateException("AudioTrack.write failed with code $written"),
        )
        return
      }
      written == 0 -> {
        schedulePlaybackWriteOnWorker(delayMs = 5)
        return
      }
      else -> {
        pending.offset += written
        val totalBytes = writtenByteRemainder + written
        writtenFrames += totalBytes / pending.bytesPerFrame
        writtenByteRemainder = totalBytes % pending.bytesPerFrame
      }
    }

    // The chunk leaves the queue only after its last byte is written; until then its offset moves
    // forward.
    if (pending.offset >= pending.bytes.size) {
      playbackWriteQueue.removeFirst()
    }
    // Each successful write can complete a finish waiter, so waiters are checked here as well as
    // by the timer.
    emitPlaybackProgressOnWorker(active = true)
    checkPlaybackDrainWaitersOnWorker()
    schedulePlaybackWriteOnWorker()
  }

  private fun stopPlaybackWriteOnWorker() {
    playbackWriteTask?.cancel(false)
    playbackWriteTask = null
  }

  /**
   * A negative head position is read as 0, and a failed read, such as on a released track, also
   * gives 0.
   */
  private fun readPlaybackHeadFramesOnWorker(track: AudioTrack): Long =
    track.runCatching { playbackHeadPosition.toLong().coerceAtLeast(0L) }.getOrDefault(0L)

  /**
   * Whole milliseconds, rounded down; a sample rate of zero or below is treated as 1.
   */
  private fun framesToMs(frames: Long, sampleRate: Int): Long =
    frames * 1000L / maxOf(1, sampleRate)

  /**
   * Stops any current recorder, then activates the voice-communication session before building the
   * new one. If any step fails, every partly built piece is torn down, the session is released if
   * idle, and the error is thrown.
   */
  private fun startRecorder(
    nextSampleRate: Int,
    inputChannels: Int,
    chunkMs: Int,
    enableVoiceProcessing: Boolean,
    emitLevelEvents: Boolean,
    enableVad: Boolean,
    vadThreshold: Float,
    vadSpeechStartMs: Int,
    vadSpeechEndMs: Int,
  ) {
    synchronized(recorderLifecycleLock) {
      stopRecorderLocked()
      activateAudioSession(StreamAudioPlaybackProfile.VOICE_COMMUNICATION)
      val channelMask = if (inputChannels == 2) {
        AudioFormat.CHANNEL_IN_STEREO
      } else {
        AudioFormat.CHANNEL_IN_MONO
      }
      var startedRecorder: AudioRecord? = null
      var startedVadProcessor: NativeVadProcessor? = null
      try {
        val minSize = AudioRecord.getMinBufferSize(
          nextSampleRate,
          channelMask,
          AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minSize <= 0) throw IllegalStateException("录音缓冲区初始化失败")
        // With the defaults, 16000 Hz mono 16-bit audio in 200 ms chunks is 6400 bytes per read,
        // raised to the platform minimum when that is larger. The recorder buffer holds twice the
        // larger of the two.
        val targetFrameBytes = nextSampleRate * inputChannels * 2 * chunkMs / 1000
        val chunkBytes = targetFrameBytes.coerceAtLeast(minSize)
        val nextRecorder = AudioRecord.Builder()
          .setAudioSource(
            if (enableVoiceProcessing) {
              MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
              MediaRecorder.AudioSource.VOICE_RECOGNITION
            }
          )
          .setAudioFormat(
            AudioFormat.Builder()
              .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
              .setSampleRate(nextSampleRate)
              .setChannelMask(channelMask)
              .build(),
          )
          .setBufferSizeInBytes(maxOf(minSize * 2, chunkBytes * 2))
          .build()
        startedRecorder = nextRecorder
        // Stored before starting, so session-release checks already see the microphone as busy.
        recorder = nextRecorder
        if (enableVoiceProcessing) {
          enableAudioEffects(nextRecorder.audioSessionId)
        }

        // Without a React context, VAD stays off even when requested.
        startedVadProcessor = if (enableVad) {
          appContext.reactContext?.let { context ->
            NativeVadProcessor.create(
              context,
              nextSampleRate,
              inputChannels,
              vadThreshold,
              vadSpeechStartMs,
              vadSpeechEndMs,
            )
          }
        } else {
          null
        }
        vadProcessor = startedVadProcessor
        nextRecorder.startRecording()
        recording.set(true)
        val executor = Executors.newSingleThreadExecutor()
        // Reads until the flag is cleared or the recorder is replaced. A failed read counts as an
        // error only while this recorder is still current, so a failure caused by a stop is not
        // reported. A short read is copied, while a full read sends the reused buffer, which is
        // encoded before the next read.
        recorderTask = executor.submit {
          var terminalError: IllegalStateException? = null
          try {
            val buffer = ByteArray(chunkBytes)
            while (recording.get() && recorder === nextRecorder) {
              val read = try {
                nextRecorder.read(buffer, 0, chunkBytes)
              } catch (error: IllegalStateException) {
                if (recording.get() && recorder === nextRecorder) {
                  terminalError = error
                }
                break
              }
              if (read > 0) {
                val emittedChunk = if (read == chunkBytes) buffer else buffer.copyOf(read)
                val voiceProcessingActive = echoCanceler?.enabled == true
                val payload = mutableMapOf<String, Any?>(
                  "base64" to Base64.encodeToString(emittedChunk, Base64.NO_WRAP),
                  "sampleRate" to nextSampleRate,
                  "channels" to inputChannels,
                  "timestampMs" to System.currentTimeMillis(),
                  "playbackActive" to isPlaybackActive(),
                  "voiceProcessingActive" to voiceProcessingActive,
                )
                if (emitLevelEvents) {
                  val level = calculatePcmLevel(emittedChunk, inputChannels, nextSampleRate)
                  payload["rms"] = level.rms
                  payload["dbfs"] = level.dbfs
                  payload["durationMs"] = level.durationMs
                }
                startedVadProcessor?.process(emittedChunk)?.let { vadSegments ->
                  payload["vad"] = vadSegments
                }
                // Checked again so a chunk read just before a stop is not delivered after it.
                if (recording.get() && recorder === nextRecorder) {
                  sendEvent("onRecordingPcm", payload)
                }
              } else if (read < 0) {
                if (recording.get() && recorder === nextRecorder) {
                  terminalError = IllegalStateException("AudioRecord.read failed with code $read")
                }
                break
              }
            }
          } finally {
            // The task owns the VAD processor from here on and releases it on its own thread,
            // however the loop ends.
            startedVadProcessor?.release()
          }
          // The failure is reported only after the loop and the VAD release are done, and the
          // cleanup is handed to the playback worker.
          terminalError?.let { error ->
            scheduleTerminalAudioFailure(
              code = "recording_failed",
              context = "AudioRecord.read",
              error = error,
            )
          }
        }
        recorderExecutor = executor
      } catch (error: Throwable) {
        recording.set(false)
        recorderTask = null
        recorderExecutor?.shutdownNow()
        recorderExecutor = null
        vadProcessor = null
        startedVadProcessor?.release()
        releaseAudioEffects()
        recorder = null
        if (startedRecorder != null) {
          runCatching { startedRecorder.stop() }
          runCatching { startedRecorder.release() }
        }
        releaseAudioSessionIfIdle()
        throw error
      }
    }
  }

  internal fun stopRecorder() {
    synchronized(recorderLifecycleLock) {
      stopRecorderLocked()
    }
  }

  /**
   * The flag is cleared and the recorder field emptied first, so the capture loop's checks fail.
   * The recorder is then stopped and released, so a blocked read returns. The task gets one second
   * to finish and is interrupted after that.
   */
  private fun stopRecorderLocked() {
    recording.set(false)
    val activeRecorder = recorder
    val executor = recorderExecutor
    val task = recorderTask
    val activeVadProcessor = vadProcessor
    recorder = null
    activeRecorder?.runCatching { stop() }
    activeRecorder?.runCatching { release() }
    releaseAudioEffects()

    executor?.shutdown()
    val stopped = awaitRecordingTask(task, timeoutMs = 1_000)
    if (!stopped) {
      task?.cancel(true)
    }
    executor?.shutdownNow()
    recorderTask = null
    recorderExecutor = null
    vadProcessor = null
    // A running task releases its own VAD processor when it exits.
    activeVadProcessor?.takeIf { task == null }?.release()
    releaseAudioSessionIfIdle()
  }

  /**
   * Returns true once the task has ended in any way, including with an exception or by
   * cancellation. It returns false on timeout or interruption, and sets the interrupt flag again
   * in that case.
   */
  private fun awaitRecordingTask(task: Future<*>?, timeoutMs: Long): Boolean {
    if (task == null) return true
    return try {
      task.get(timeoutMs, TimeUnit.MILLISECONDS)
      true
    } catch (ignored: InterruptedException) {
      Thread.currentThread().interrupt()
      false
    } catch (ignored: ExecutionException) {
      true
    } catch (ignored: CancellationException) {
      true
    } catch (ignored: TimeoutException) {
      false
    }
  }

  /**
   * A session id of zero or below means there is nothing to attach to. Each effect is created only
   * where the device offers it; a null result or a failed enable leaves that effect off.
   */
  private fun enableAudioEffects(audioSessionId: Int) {
    if (audioSessionId <= 0) return
    if (AcousticEchoCanceler.isAvailable()) {
      echoCanceler = AcousticEchoCanceler.create(audioSessionId)?.also {
        runCatching { it.setEnabled(true) }
      }
    }
    if (NoiseSuppressor.isAvailable()) {
      noiseSuppressor = NoiseSuppressor.create(audioSessionId)?.also {
        runCatching { it.setEnabled(true) }
      }
    }
    if (AutomaticGainControl.isAvailable()) {
      gainControl = AutomaticGainControl.create(audioSessionId)?.also {
        runCatching { it.setEnabled(true) }
      }
    }
  }

  private fun releaseAudioEffects() {
    echoCanceler?.release()
    echoCanceler = null
    noiseSuppressor?.release()
    noiseSuppressor = null
    gainControl?.release()
    gainControl = null
  }

  private fun isPlaybackActive(): Boolean {
    return playbackActiveSnapshot.get()
  }

  /**
   * Level of one captured chunk: RMS of samples normalized to full scale, the same level in dBFS,
   * and the chunk's length in milliseconds.
   */
  private data class PcmLevel(
    val rms: Double,
    val dbfs: Double,
    val durationMs: Double,
  )

  /**
   * One enqueued chunk waiting to be written. offset moves forward as partial writes succeed, and
   * track ties the chunk to the player it was queued for.
   */
  private data class PendingPlaybackWrite(
    val track: AudioTrack,
    val bytes: ByteArray,
    val bytesPerFrame: Int,
    var offset: Int = 0,
  )

  /**
   * One pending finish call. It is done when its session is no longer current, or when
   * writtenFrames and the played head both reach targetFrames.
   */
  private data class PlaybackDrainWaiter(
    val sessionId: Long,
    val targetFrames: Long,
    val deadlineMs: Long,
    val promise: Promise,
  )

  /**
   * Samples are counted across all channels, so 6400 mono bytes at 16000 Hz give 3200 samples and
   * a duration of 200 ms. A constant sample of 16384 gives an RMS near 0.5 and about -6 dBFS; dBFS
   * is clamped to the range from -120 to 0. An empty chunk reports silence.
   */
  private fun calculatePcmLevel(bytes: ByteArray, channels: Int, sampleRate: Int): PcmLevel {
    val sampleCount = bytes.size / 2
    if (sampleCount <= 0) return PcmLevel(rms = 0.0, dbfs = -120.0, durationMs = 0.0)

    // 16-bit little-endian samples.
    var square = 0.0
    var index = 0
    while (index + 1 < bytes.size) {
      // The low byte is masked to 0..255, and the high byte keeps its sign through the shift.
      // Bytes 0x00 and 0x80 give -32768, which normalizes slightly past -1, so the clamp keeps
      // dBFS at 0.
      val sample = ((bytes[index].toInt() and 0xff) or (bytes[index + 1].toInt() shl 8)).toShort()
      val normalized = sample.toDouble() / Short.MAX_VALUE.toDouble()
      square += normalized * normalized
      index += 2
    }

    val rms = sqrt(square / sampleCount)
    val dbfs = if (rms <= 0) {
      -120.0
    } else {
      max(-120.0, min(0.0, 20.0 * log10(rms)))
    }
    val durationMs = sampleCount.toDouble() / maxOf(1, channels) / maxOf(1, sampleRate) * 1000.0
    return PcmLevel(rms = rms, dbfs = dbfs, durationMs = durationMs)
  }
}
