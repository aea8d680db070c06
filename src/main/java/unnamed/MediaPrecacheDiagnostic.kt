package unnamed

/**
 * Diagnostic record of a media pre-cache attempt.
 *
 * @property outcome         Final outcome of the caching attempt.
 * @property sizeBytes       Measured size in bytes, or `null` when unknown.
 * @property sizeSource      Where [sizeBytes] came from; `null` when size is unknown.
 * @property limitBytes      The size limit in bytes.
 * @property httpStatus      HTTP status code when the outcome carries one; `null` otherwise.
 */
internal data class MediaPrecacheDiagnostic(
    val outcome: MediaErrorCode,
    val sizeBytes: Long?,
    val sizeSource: DownloadState?,
    val limitBytes: Long,
    val httpStatus: Int? = null,
)
