package expo.modules.streamaudio

/**
 * Same stop call as Definition1_6_1; the destroy handler passes it to runPlaybackCommand.
 */
internal class StreamAudioModuleDefinition1_9_1_1(private val `module`: StreamAudioModule) : Function0<Unit> {
  override fun invoke(): Unit = `module`.stopPlayerOnWorker()
}
