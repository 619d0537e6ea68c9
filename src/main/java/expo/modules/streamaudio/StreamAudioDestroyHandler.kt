/*
 * Tears the module down: stops recording, then playback, releases the audio session and shuts the
 * playback worker down.
 */
package expo.modules.streamaudio

import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class StreamAudioDestroyHandler(private val module: StreamAudioModule, private val thisModuleDefinition: ModuleDefinitionBuilder) : Function0<Unit> {
  override fun invoke() {
    module.stopRecorder()
    // A stop that throws still lets the release and shutdown below run.
    runCatching {
          module.runPlaybackCommand(StopPlayerCommand(module))
        }
    module.releaseAudioSession(true)
    module.playbackWorker.shutdownNow()
  }
}
