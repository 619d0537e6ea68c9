/*
 * Abstract class whose companion exposes a static method m that does nothing.
 */
package expo.modules.streamaudio

abstract class StreamAudioModuleExternalSyntheticApiModelOutline2 {
  companion object {
    @JvmStatic
    fun m() {
    }
  }
}
