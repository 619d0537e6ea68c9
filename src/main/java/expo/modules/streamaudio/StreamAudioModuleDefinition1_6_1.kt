package expo.modules.streamaudio

/**
 * Stops the player through the worker call when invoked.
 */
internal class StreamAudioModuleDefinition1_6_1(private val `module`: StreamAudioModule) : Function0<Unit> {
  override fun invoke(): Unit = `module`.stopPlayerOnWorker()
}
