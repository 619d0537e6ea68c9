package expo.modules.streamaudio

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class StreamAudioModuleDefinitionLambda11InlinedOnDestroy1(private val `module`: StreamAudioModule, private val thisModuleDefinition: ModuleDefinitionBuilder) : Function0<Unit> {
  override fun invoke() {
    `module`.stopRecorder()
    // A failed playback stop is swallowed, so the session release and worker shutdown still run.
    runCatching {
          `module`.runPlaybackCommand(StreamAudioModuleDefinition1_9_1_1(module))
        }
    `module`.releaseAudioSession(true)
    `module`.playbackWorker.shutdownNow()
  }
}
