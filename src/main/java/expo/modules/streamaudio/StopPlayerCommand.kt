/*
 * A deferred call to stopPlayerOnWorker, which the destroy handler sends through
 * runPlaybackCommand.
 */
package expo.modules.streamaudio

internal class StopPlayerCommand(private val module: StreamAudioModule) : Function0<Unit> {
  override fun invoke(): Unit = module.stopPlayerOnWorker()
}
