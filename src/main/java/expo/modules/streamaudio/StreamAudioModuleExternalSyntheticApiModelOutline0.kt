/*
 * Empty abstract class that declares no members.
 */
package expo.modules.streamaudio

abstract class StreamAudioModuleExternalSyntheticApiModelOutline0 {
}
