/*
 * A deferred call: invoking it passes the bytes to enqueueOnWorker.
 */
package expo.modules.streamaudio

internal class EnqueuePcmCommand(private val module: StreamAudioModule, private val bytes: ByteArray) : Function0<Unit> {
  override fun invoke(): Unit = module.enqueueOnWorker(bytes)
}
