package unnamed

/**
 * Outcome of one player-bundle caching attempt, reported as the player download event's outcome
 * ([wireName]).
 */
internal enum class CacheResultReason(val wireName: String) {
    CACHED("cached"),
    DOWNLOAD_FAILED("download_failed"),
    SIZE_CAP("size_cap"),
    HASH_MISMATCH("hash_mismatch"),
    WRITE_FAILED("write_failed"),
    UNEXPECTED("unexpected"),
}
