package io.meltavan.sdk.fullscreen

/**
 * State of the OMID measurement session of a shown ad, reported with the shown and impression
 * events as `omid_session` ([label]).
 */
enum class OmidSessionState(val label: String) {
    /** The creative carries no verification, so no session was started. */
    NONE("none"),

    /** A session was started. */
    STARTED("started"),

    /** The creative carries verifications, but no session could be started. */
    FAILED("failed");

    /** Reads the state the player reports in a `shown` payload. */
    object Parser {
        /**
         * The `omid` field of [payload] is one of the [label] strings; a missing or unknown
         * value reads as [NONE].
         */
        fun parse(payload: Map<String, Any?>): OmidSessionState {
            val wire = payload["omid"] as? String
            return entries.firstOrNull { it.label == wire } ?: NONE
        }
    }
}
