package unnamed

/**
 * Outcome of a media pre-cache attempt: CACHED, or the kind of failure. [wireValue] is the form
 * reported in the media-cache event data.
 */
internal enum class MediaErrorCode(val wireValue: String) {
    CACHED("cached"),
    UNSUPPORTED_URL("unsupported_url"),
    HTTP_STATUS("http_status"),
    SIZE_CAP("size_cap"),
    TIMEOUT("timeout"),
    FILESYSTEM("filesystem"),
    TLS_TRUST("tls_trust"),
    NETWORK("network"),
    CANCELLED("cancelled"),
}
