/*
 * A deferred call carrying rate, channels and profile to startPlayerOnWorker; invoking it returns
 * that Long.
 */
package expo.modules.streamaudio

internal class StartPlayerCommand(private val module: StreamAudioModule, private val sampleRate: Int, private val channels: Int, private val playbackProfile: StreamAudioPlaybackProfile) : Function0<Long> {
  override fun invoke(): Long = module.startPlayerOnWorker(sampleRate,
      channels, playbackProfile)
}
