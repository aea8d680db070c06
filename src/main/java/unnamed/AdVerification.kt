/*
 * Turns a nullable list of FlatAdVerification entries into AdVerification values, keeping only
 * those with a non-blank URL and copying vendor, url and parameters as they are, then logs a
 * warning when any are dropped.
 */
package unnamed

internal data class AdVerification(
    val vendor: String?,
    val url: String,
    val parameters: String?,
) {
    internal companion object {
        internal fun parseVerifications(verifications: List<FlatAdVerification>?): List<AdVerification> {
            // Null input becomes an empty list, so the result is empty and no warning is logged.
            val source = verifications.orEmpty()
            // Drop entries with a blank URL.
            val parsed = source
                .filter { it.url.isNotBlank() }
                .map { flat ->
                    AdVerification(
                        vendor = flat.vendor,
                        url = flat.url,
                        parameters = flat.parameters,
                    )
                }
            // For example, 5 entries with 2 blank URLs give 3 results and the warning "Dropped 2
            // of 5".
            if (parsed.size < source.size) {
                VelocityLogger.warning(
                    tag = "AdVerification",
                    message = "Dropped ${source.size - parsed.size} of ${source.size} adVerifications entries (blank url)",
                    code = 127,
                )
            }
            return parsed
        }
    }
}
