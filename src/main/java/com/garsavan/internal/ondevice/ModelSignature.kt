package com.garsavan.internal.ondevice

/** Input and output tensor shapes, keyed by tensor name. */
internal data class ModelSignature(
    val inputs: Map<String, List<Int>>,
    val outputs: Map<String, List<Int>>,
)
