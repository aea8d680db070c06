package com.garsavan.ads.internal.privacy

/**
 * Reason a request resolves to personalized or non-personalized ads.
 * [wireValue] is the serialized form of each reason.
 */
internal enum class AdPersonalizationReason(val wireValue: String) {
    /**
     * Renaming a constant leaves its serialized form unchanged; only wireValue sets it.
     */
    CONSENTED("consented"),
    ATT_DENIED("attDenied"),
    ATT_NOT_DETERMINED("attNotDetermined"),
    TCF_NO_CONSENT("tcfNoConsent"),
    TCF_PENDING("tcfPending"),
    US_OPT_OUT("usOptOut"),
    NOT_REGULATED("notRegulated"),
    NO_CMP("noCmp"),
}
