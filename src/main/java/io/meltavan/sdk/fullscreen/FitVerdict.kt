package io.meltavan.sdk.fullscreen

import com.google.gson.annotations.SerializedName

/**
 * Fit verdict carried in a payload's `fit` block: the [issue] found and its
 * [detail].
 */
data class FitVerdict(
    @SerializedName("issue") val issue: String,
    @SerializedName("detail") val detail: String,
) {
    companion object {
        /**
         * Extracts and validates the embedded `fit` block: `issue` and
         * `detail` present as strings and issue non-empty, else [null].
         */
        fun fromPayload(payload: Map<String, Any?>): FitVerdict? {
            // A non-map block or a missing or non-string field gives null. An empty detail is
            // accepted; only an empty issue is rejected.
            val fit = payload["fit"] as? Map<*, *> ?: return null
            val issue = fit["issue"] as? String ?: return null
            val detail = fit["detail"] as? String ?: return null
            return if (issue.isEmpty()) null else FitVerdict(issue, detail)
        }
    }
}
