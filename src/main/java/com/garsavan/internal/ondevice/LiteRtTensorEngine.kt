package com.garsavan.internal.ondevice

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.InterpreterApi
import org.tensorflow.lite.Tensor

/**
 * [TensorEngine] backed by a LiteRT interpreter with exactly one signature.
 *
 * Inputs and outputs cross the LiteRT boundary as full-span direct
 * [ByteBuffer]s in native byte order.
 */
internal class LiteRtTensorEngine(
    private val interpreter: InterpreterApi,
) : TensorEngine {
    private val signatureKey: String

    override val inputs: Map<String, TensorInfo>
    override val outputs: Map<String, TensorInfo>

    init {
        // A failed construction closes the interpreter it was handed.
        try {
            val keys = interpreter.signatureKeys
            // Zero signatures and several signatures both fail here, and the message reports the
            // count.
            signatureKey = keys.singleOrNull()
                ?: throw MalformedSignatureException("model has ${keys.size} signatures, expected exactly one")

            val declaredInputs = interpreter.getSignatureInputs(signatureKey)
            // Entries keep the declared signature order. Capacity is at least 16 however few
            // tensors there are.
            inputs = buildMap(declaredInputs.size.coerceAtLeast(16)) {
                for (name in declaredInputs) {
                    put(name, interpreter.getInputTensorFromSignature(name, signatureKey).info())
                }
            }

            val declaredOutputs = interpreter.getSignatureOutputs(signatureKey)
            outputs = buildMap(declaredOutputs.size.coerceAtLeast(16)) {
                for (name in declaredOutputs) {
                    put(name, interpreter.getOutputTensorFromSignature(name, signatureKey).info())
                }
            }
        } catch (e: Throwable) {
            interpreter.close()
            throw e
        }
    }

    override fun run(inputs: Map<String, FloatArray>): Map<String, FloatArray> {
        // An empty array is handed on as an empty buffer, which runSignature rejects.
        val inputBuffers = inputs.mapValues { (_, values) ->
            values.toDirectFloatBuffer()
        }
        // Buffers are sized from shapes read at construction: shape [1, 10] gives 10 floats, or 40
        // bytes.
        val outputBuffers = outputs.mapValues { (_, info) ->
            ByteBuffer.allocateDirect(getElementCount(info.shape) * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
        }
        interpreter.runSignature(inputBuffers, outputBuffers, signatureKey)
        return outputBuffers.mapValues { (_, buffer) ->
            // Called through Buffer so no covariant ByteBuffer.rewind() is required at runtime.
            (buffer as Buffer).rewind()
            // Capacity divided by 4 restores the element count: 40 bytes gives 10 floats.
            FloatArray(buffer.capacity() / Float.SIZE_BYTES).also { decoded ->
                buffer.asFloatBuffer().get(decoded)
            }
        }
    }

    override fun close() {
        interpreter.close()
    }

    private companion object {
        fun Tensor.info(): TensorInfo =
            TensorInfo(shape = shape().toList(), dataType = dataType().name)

        /**
         * Writing through the float view leaves the byte buffer's own position at 0, so it is
         * ready to be read.
         */
        fun FloatArray.toDirectFloatBuffer(): ByteBuffer =
            ByteBuffer.allocateDirect(size * Float.SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .also { it.asFloatBuffer().put(this) }
    }
}
