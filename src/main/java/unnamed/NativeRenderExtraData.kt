package unnamed

import com.google.gson.annotations.SerializedName

/** Resolved native render state: server and effective template, effective height and fallback info. */
data class NativeRenderExtraData(
    @SerializedName("server_template_id") val serverTemplateId: String,
    @SerializedName("effective_template_id") val effectiveTemplateId: String,
    @SerializedName("effective_height") val effectiveHeight: Int,
    @SerializedName("fallback") val fallback: Boolean,
    @SerializedName("fallback_reasons") val fallbackReasons: List<String>,
    @SerializedName("unsupported_template") val unsupportedTemplate: Boolean,
) {
    /**
     * Empty companion object lets extension functions be declared on
     * NativeRenderExtraData.Companion.
     */
    companion object
}
