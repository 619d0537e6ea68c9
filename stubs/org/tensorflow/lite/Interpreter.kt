// Stand-in for TensorFlow Lite's Interpreter, which has no runtime on this JVM. The model file
// names its output shape ("output 1x256x256x1"); each output value is a page probability computed
// from the input pixel under it: the brighter the pixel (inputs normalised to -1..1), the likelier
// it is paper.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
  class Options {
    var numThreads = 1
      private set

    fun setNumThreads(threads: Int) = apply { numThreads = threads }
  }

  /** One output tensor's description. */
  class OutputTensor(private val shape: IntArray) {
    fun shape(): IntArray = shape.copyOf()
  }

  private val outputShape: IntArray
  private var closed = false

  init {
    val description = Charsets.UTF_8.decode(model.duplicate()).toString()
    outputShape = Regex("""output (\d+(?:x\d+)*)""").find(description)?.groupValues?.get(1)
      ?.split('x')?.map(String::toInt)?.toIntArray()
      ?: throw IllegalArgumentException("Not a model this interpreter can run: it names no output shape")
  }

  fun getOutputTensor(index: Int): OutputTensor {
    require(index == 0) { "The model has one output" }
    return OutputTensor(outputShape)
  }

  /** Reads height x width RGB floats from [input] and writes one probability float per pixel to [output]. */
  fun run(input: Any, output: Any) {
    check(!closed) { "Interpreter is closed" }
    val pixels = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder()).apply { rewind() }.asFloatBuffer()
    val probabilities = (output as ByteBuffer).order(ByteOrder.nativeOrder()).asFloatBuffer()
    val count = outputShape[1] * outputShape[2]
    require(pixels.remaining() == count * 3) { "Input holds ${pixels.remaining()} floats; the model takes ${count * 3}" }
    repeat(count) {
      val luma = 0.299f * pixels.get() + 0.587f * pixels.get() + 0.114f * pixels.get()
      probabilities.put(1f / (1f + exp(-12f * (luma - 0.2f))))
    }
  }

  override fun close() {
    closed = true
  }
}
