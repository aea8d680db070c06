package com.garsavan.internal.ondevice

/**
 * Checks the tensors a model declares against a pinned spec and describes the
 * first mismatch found.
 */
internal data class ModelSignatureSpec(
    val inputs: List<TensorSpec>,
    val outputs: List<TensorSpec>,
    /**
     * Optional allowance for outputs beyond the pinned [outputs]. When absent,
     * the declared outputs must match [outputs] exactly; when present, every
     * extra output must be float32 with one of its shapes, within its output
     * count and value limits.
     */
    val otherOutputs: OtherOutputs? = null,
) {
    /**
     * Returns a description of the first mismatch, or null when the declared
     * inputs and outputs fit this spec.
     */
    fun mismatch(
        declaredInputs: Map<String, TensorInfo>,
        declaredOutputs: Map<String, TensorInfo>,
    ): String? =
        mismatch("input", inputs, declaredInputs) ?: outputMismatch(declaredOutputs)

    private fun outputMismatch(declaredOutputs: Map<String, TensorInfo>): String? {
        val dynamic = otherOutputs
            ?: return mismatch("output", outputs, declaredOutputs)
        val pinnedNames = outputs.map { it.name }.toSet()
        val missing = outputs.map { it.name }.filterNot { it in declaredOutputs }
        // Missing pinned outputs are reported before the count limit or any type check.
        if (missing.isNotEmpty()) {
            return "model outputs ${declaredOutputs.keys.sorted()} lack ${missing.sorted()}"
        }
        // The limit counts pinned outputs too: with 2 pinned and maxOutputs 5, at most 3 extras
        // fit.
        if (declaredOutputs.size > dynamic.maxOutputs) {
            return "model has ${declaredOutputs.size} outputs, at most ${dynamic.maxOutputs}"
        }
        // Pinned outputs must have their expected type and shape.
        tensorMismatch("output", outputs, declaredOutputs)?.let { return it }
        // Every extra output must be float32 with one of the allowed shapes.
        for ((name, tensor) in declaredOutputs.toSortedMap()) {
            // The loop runs in name order, so the first bad extra output reported is the same on
            // every run.
            if (name in pinnedNames) continue
            if (!tensor.isFloat32) {
                return "output $name is ${tensor.dataType}, expected float32"
            }
            if (dynamic.shapes.none { TensorSpec(name, it).matches(tensor.shape) }) {
                return "output $name has shape ${tensor.shape}" +
                    ", expected one of ${dynamic.shapes}"
            }
        }
        // Bound the total number of values across all outputs.
        val values = declaredOutputs.values.sumOf { getElementCount(it.shape) }
        // The total covers pinned outputs as well as the extras.
        if (values > dynamic.maxValues) {
            return "model outputs hold $values values, at most ${dynamic.maxValues}"
        }
        return null
    }

    private fun mismatch(
        kind: String,
        specs: List<TensorSpec>,
        declared: Map<String, TensorInfo>,
    ): String? {
        val signatureNames = specs.map { it.name }.toSet()
        // Set equality means a missing name and an unexpected name both fail. Names are sorted in
        // the message.
        if (signatureNames != declared.keys) {
            return "model ${kind}s ${declared.keys.sorted()}, expected ${signatureNames.sorted()}"
        }
        return tensorMismatch(kind, specs, declared)
    }

    private fun tensorMismatch(
        kind: String,
        specs: List<TensorSpec>,
        declared: Map<String, TensorInfo>,
    ): String? {
        for (spec in specs) {
            // getValue cannot throw here, because every spec name has already been confirmed
            // present in declared.
            val tensor = declared.getValue(spec.name)
            if (!tensor.isFloat32) {
                return "$kind ${spec.name} is ${tensor.dataType}, expected float32"
            }
            if (!spec.matches(tensor.shape)) {
                return "$kind ${spec.name} has shape ${tensor.shape}, expected ${spec.shape}"
            }
        }
        return null
    }
}
