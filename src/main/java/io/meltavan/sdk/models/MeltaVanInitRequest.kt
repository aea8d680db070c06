/*
 * Carries the app key for initialization; the constructor is private, so instances come only from
 * Builder.build.
 */
package io.meltavan.sdk.models

class MeltaVanInitRequest private constructor(builder: Builder) {
    val appKey: String = builder.appKey

    class Builder(internal val appKey: String) {
        fun build(): MeltaVanInitRequest {
            // Throws IllegalArgumentException for an empty or whitespace-only key.
            require(appKey.isNotBlank()) { "appKey must not be empty or blank" }
            return MeltaVanInitRequest(this)
        }
    }
}
