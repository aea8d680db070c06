/*
 * Turns the "render" map of a bridge payload into a RenderDiagnostic whose fields carry Gson names
 * for serialisation. parse rejects the whole diagnostic when the schema is not 1, the verdict is
 * not a short identifier, or the elapsed or blank-timeout value is missing or out of range.
 * Optional fields that fail their checks become null instead. Two private extensions, boundedInt
 * and intList, apply the same whole-number range test to single values and fixed-size lists.
 */
package io.meltavan.sdk.fullscreen

import com.google.gson.annotations.SerializedName
import unnamed.RegexPatterns

data class RenderDiagnostic(
    @SerializedName("v") val schemaVersion: Int = 1,
    @SerializedName("verdict") val verdict: String,
    @SerializedName("elapsed_ms") val elapsedMs: Int,
    @SerializedName("blank_timeout_ms") val blankTimeoutMs: Int = 3000,
    @SerializedName("markup_hash") val markupHash: String? = null,
    @SerializedName("first_visible_ms") val firstVisibleMs: Int? = null,
    @SerializedName("stable_frame_ms") val stableFrameMs: Int? = null,
    @SerializedName("runtime") val runtime: List<Int>? = null,
    @SerializedName("facts") val facts: RenderFacts? = null,
) {
    data class RenderFacts(
        @SerializedName("vp") val viewport: List<Int>,
        @SerializedName("root") val root: List<Int>,
        @SerializedName("visible") val visible: List<Int>,
        @SerializedName("state") val state: List<Int>,
        @SerializedName("iframes") val iframes: List<Int>,
        @SerializedName("opaque") val opaque: List<Int>? = null,
    )

    companion object {
        fun parse(payload: Map<String, Any?>): RenderDiagnostic? {
            val render = payload["render"] as? Map<String, Any?> ?: return null
            // A missing "v" yields null here, so the schema must be present and equal 1; the bound
            // of 1 already rejects values such as 2.
            val schema = render.boundedInt("v", 1) ?: return null
            if (schema != 1) return null
            val verdict = (render["verdict"] as? String)?.takeIf { it.length in 1..48 && RegexPatterns.identifierPattern.matches(it) } ?: return null
            val elapsed = render.boundedInt("elapsedMs", 60_000) ?: return null
            val blankTimeout = render.boundedInt("blankTimeoutMs", 8_000) ?: return null
            val hash = (render["markupHash"] as? String)?.takeIf { RegexPatterns.hex8Pattern.matches(it) }
            // Runtime must hold exactly two whole numbers up to 9,999, and its first must be 1 or
            // 2; [3, 40] becomes null.
            val runtime = render.intList("runtime", 2, 9_999)?.takeIf {
                it[0] in 1..2
            }
            val factsMap = render["facts"] as? Map<String, Any?>
            // Invalid facts are dropped; the diagnostic itself is still returned.
            val facts = factsMap?.let { f ->
                val viewport = f.intList("vp", 2, 16_384) ?: return@let null
                val root = f.intList("root", 2, 16_384) ?: return@let null
                val visible = f.intList("visible", 2, 16_384) ?: return@let null
                // State holds three values: the first two must each be 0 or 1, and the third may
                // be up to 1,000.
                val state = f.intList("state", 3, 1_000) ?: return@let null
                if (state[0] !in 0..1) return@let null
                if (state[1] !in 0..1) return@let null
                val iframes = f.intList("iframes", 2, 255) ?: return@let null
                // Only opaque can fail without dropping facts: [10, 4, 5] is kept because 4 + 5 ≤
                // 10, while [10, 6, 5] becomes null.
                val opaque = f.intList("opaque", 3, 255)?.takeIf { it[1] + it[2] <= it[0] }
                RenderFacts(viewport, root, visible, state, iframes, opaque)
            }
            return RenderDiagnostic(
                schemaVersion = schema,
                verdict = verdict,
                elapsedMs = elapsed,
                blankTimeoutMs = blankTimeout,
                markupHash = hash,
                firstVisibleMs = render.boundedInt("firstVisibleMs", 60_000),
                stableFrameMs = render.boundedInt("stableFrameMs", 60_000),
                runtime = runtime,
                facts = facts,
            )
        }

        private fun Map<String, Any?>.boundedInt(key: String, maximum: Int): Int? {
            val number = this[key] as? Number ?: return null
            // JSON numbers may arrive as doubles, so 3.0 passes but 3.5, NaN, negatives and
            // anything above maximum give null; with maximum 8,000, 8000.0 gives 8,000.
            val value = number.toDouble().takeIf { it.isFinite() }?.takeIf { it in 0.0..maximum.toDouble() && kotlin.math.floor(it) == it } ?: return null
            return value.toInt()
        }

        private fun Map<String, Any?>.intList(key: String, size: Int, maximum: Int): List<Int>? {
            val list = this[key] as? List<*> ?: return null
            if (list.size != size) return null
            // The return inside map leaves intList itself, so one bad element makes the whole list
            // null.
            return list.map { (it as? Number)?.toDouble()?.takeIf { value -> value.isFinite() }?.takeIf { value -> value in 0.0..maximum.toDouble() && kotlin.math.floor(value) == value }?.toInt() ?: return null }
        }
    }
}
