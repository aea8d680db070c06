/*
 * Holds an integer error code and its message; toString prints the message in quotes.
 */
package io.meltavan.sdk.models

data class MeltaVanError(
    val code: Int,
    val message: String
) {
    override fun toString(): String {
        return "MeltaVanError(code: $code, message: \"$message\")"
    }
}
