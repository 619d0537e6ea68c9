/*
 * A deferred call: invoking it passes the muted flag to setMutedOnWorker.
 */
package expo.modules.streamaudio

internal class SetMutedCommand(private val module: StreamAudioModule, private val nextMuted: Boolean) : Function0<Unit> {
  override fun invoke(): Unit = module.setMutedOnWorker(nextMuted)
}
