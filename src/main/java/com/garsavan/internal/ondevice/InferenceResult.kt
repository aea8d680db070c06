package com.garsavan.internal.ondevice

/** Outcome of one inference. */
sealed interface InferenceResult {
    /** Inference latency in milliseconds. */
    val latencyMs: Double

    data class Success(
        val outputs: Map<String, FloatArray>,
        override val latencyMs: Double,
    ) : InferenceResult

    /**
     * A failure still carries latencyMs, so failed runs report latency too.
     */
    data class Failure(
        val error: InferenceError,
        override val latencyMs: Double,
    ) : InferenceResult
}
