package expo.modules.streamaudio

/**
 * How PCM playback is routed: as media, or as the voice-communication stream that echo
 * cancellation pairs with recording.
 */
enum class StreamAudioPlaybackProfile {
  MEDIA,
  VOICE_COMMUNICATION;

  companion object {
    /** JavaScript's playbackProfile option; "media" asks for media, anything else is voice. */
    fun from(value: String?): StreamAudioPlaybackProfile = if (value == "media") MEDIA else VOICE_COMMUNICATION
  }
}
