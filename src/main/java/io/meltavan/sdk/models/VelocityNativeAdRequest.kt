package io.meltavan.sdk.models

import unnamed.VelocityLogger

/**
 * Native ad request with prompt, AI response, and conversation history.
 *
 * **Payload Validation:**
 * Entries of `conversationHistory` are sanitized recursively when the request is created:
 * only String, Number, Boolean, Map, and List values are retained, null map values are kept,
 * and unsupported values are dropped and logged.
 *
 * Example usage:
 * ```
 * // Single prompt ad
 * val request = VelocityNativeAdRequest.Builder(adUnitId = "your_ad_unit_id")
 *     .withPrompt("I'm planning a road trip and need recommendations for camping gear")
 *     .build()
 *
 * // Full conversation context
 * val request = VelocityNativeAdRequest.Builder(adUnitId = "your_ad_unit_id")
 *     .withPrompt("What's the best camping equipment?")
 *     .withAIResponse("Here are some great options for camping...")
 *     .withAdditionalContext("Target audience: outdoor enthusiasts, age 25-45")
 *     .build()
 * ```
 */
open class VelocityNativeAdRequest(builder: Builder) {
    val adUnitId: String = builder.adUnitId
    val prompt: String? = builder.prompt
    val aiResponse: String? = builder.aiResponse
    /**
     * Sanitizing runs in the request constructor, so each build() makes fresh LinkedHashMaps. A
     * null history stays null and an empty list stays empty.
     */
    val conversationHistory: List<Map<String, Any?>>? =
        builder.conversationHistory?.map { sanitizeMap(it) }
    val additionalContext: String? = builder.additionalContext
    val includePreliminaryText: Boolean = builder.includePreliminaryText

    /**
     * Builder class for constructing VelocityNativeAdRequest instances.
     *
     * @param adUnitId The ad unit ID for the Velocity ad placement (required); it is trimmed.
     */
    open class Builder(adUnitId: String) {
        /**
         * Only the ad unit id is trimmed; prompt, aiResponse and additionalContext are stored
         * exactly as passed.
         */
        internal val adUnitId: String = adUnitId.trim()
        internal var prompt: String? = null
            private set
        internal var aiResponse: String? = null
            private set
        internal var conversationHistory: List<Map<String, Any?>>? = null
            private set
        internal var additionalContext: String? = null
            private set
        internal var includePreliminaryText: Boolean = false
            private set

        /**
         * Sets the user's prompt or question that will trigger the native ad.
         *
         * @param prompt The user's text prompt or query
         */
        open fun withPrompt(prompt: String?): Builder = apply { this.prompt = prompt }

        /**
         * Sets the AI model's response to the user's prompt.
         *
         * Optional - can be provided on its own or together with [prompt].
         *
         * @param aiResponse The AI-generated response text
         */
        open fun withAIResponse(aiResponse: String?): Builder = apply { this.aiResponse = aiResponse }

        /**
         * Sets the conversation history for context-aware ad targeting.
         *
         * Unsupported nested values are dropped when the request is created.
         *
         * @param conversationHistory List of message maps representing the conversation
         */
        open fun withConversationHistory(conversationHistory: List<Map<String, Any?>>?): Builder = apply {
            // The caller's list is kept by reference until build(), so changes made to it before
            // build() are what gets sanitized.
            this.conversationHistory = conversationHistory
        }

        /**
         * Sets additional context information for ad targeting.
         *
         * Optional - can be provided on its own or together with [prompt] and [aiResponse].
         *
         * @param additionalContext Additional context like demographics, interests, etc.
         */
        open fun withAdditionalContext(additionalContext: String?): Builder = apply {
            this.additionalContext = additionalContext
        }

        /**
         * Sets whether preliminary text should be included.
         *
         * @param includePreliminaryText True to include preliminary text
         */
        open fun includePreliminaryText(includePreliminaryText: Boolean): Builder = apply {
            this.includePreliminaryText = includePreliminaryText
        }

        /**
         * Builds a new VelocityNativeAdRequest instance.
         *
         * @return A new VelocityNativeAdRequest configured with the provided parameters
         */
        open fun build(): VelocityNativeAdRequest = VelocityNativeAdRequest(this)
    }

    /**
     * History is printed as a message count only, so its contents never reach this string.
     */
    override fun toString(): String {
        return "VelocityNativeAdRequest(adUnitId=$adUnitId, " +
                "prompt=$prompt, " +
                "aiResponse=$aiResponse, " +
                "conversationHistory=${conversationHistory?.size ?: "null"} messages, " +
                "additionalContext=$additionalContext, " +
                "includePreliminaryText=$includePreliminaryText)"
    }

    companion object {
        /**
         * Sanitizes one conversationHistory entry.
         *
         * Only String, Number, Boolean, Map, and List values (recursively) are retained;
         * null values are kept. Unsupported values are dropped and logged.
         */
        fun sanitizeMap(
            map: Map<String, Any?>
        ): LinkedHashMap<String, Any?> {
            // LinkedHashMap keeps the source map's iteration order in the sanitized copy.
            val sanitized = LinkedHashMap<String, Any?>(map.size)
            map.forEach { (key, rawValue) ->
                if (rawValue == null) {
                    sanitized[key] = null
                    return@forEach
                }

                val sanitizedValue = sanitizeValue(rawValue)
                when {
                    // Identity check against the private marker; a Map, List or scalar result can
                    // never be that object.
                    sanitizedValue === unsupportedValueMarker -> {
                        // Drop the unsupported value and log its type.
                        VelocityLogger.w(
                            "VelocityNativeAdRequest",
                            "Dropping unsupported conversationHistory entry: " +
                                "key=\"$key\", type=${rawValue::class.java.name}. " +
                                "Only String, Number, Boolean, Map, and List values are supported.",
                            44
                        )
                    }
                    else -> {
                        // A nested map whose entries were all dropped is still stored here, as an
                        // empty map.
                        sanitized[key] = sanitizedValue
                    }
                }
            }
            return sanitized
        }

        @Suppress("UNCHECKED_CAST")
        private fun sanitizeValue(rawValue: Any?): Any {
            // Only Map and List recurse. Any other container, such as a Set or an array, is
            // neither, so it falls through to the marker and is dropped.
            return when (rawValue) {
                is Map<*, *> -> sanitizeMap(rawValue as Map<String, Any?>)
                is List<*> -> rawValue.mapNotNull { item ->
                    when (item) {
                        // Null list elements are removed by mapNotNull, unlike null map values,
                        // which are kept: [1, null, 2] becomes [1, 2].
                        null -> null
                        else -> {
                            val sanitizedItem = sanitizeValue(item)
                            when {
                                // An unsupported element is logged and turned into null so
                                // mapNotNull removes it; later elements shift down one index.
                                sanitizedItem === unsupportedValueMarker -> {
                                    VelocityLogger.w(
                                        "VelocityNativeAdRequest",
                                        "Dropping unsupported conversationHistory list element: " +
                                            "type=${item::class.java.name}. " +
                                            "Only String, Number, Boolean, Map, and List values are supported.",
                                        45
                                    )
                                    null
                                }
                                else -> sanitizedItem
                            }
                        }
                    }
                }
                is String,
                is Number,
                is Boolean -> rawValue
                else -> unsupportedValueMarker
            }
        }

        /**
         * A plain Object used only as an identity sentinel; sanitizeMap never returns or stores
         * it.
         */
        private val unsupportedValueMarker = Any()
    }
}
