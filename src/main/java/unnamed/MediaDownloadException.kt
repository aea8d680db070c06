/*
 * Typed failures for a media download, where each subclass fixes one MediaErrorCode so callers can
 * branch on errorCode instead of the message text. HttpStatusException keeps the status and builds
 * its message from it, and causeChain walks an exception's causes.
 */
package unnamed

/**
 * The private constructor limits subclasses to those nested here; only SizeCapException fills
 * sizeBytes and sizeSource.
 */
internal sealed class MediaDownloadException private constructor(
    message: String,
    val errorCode: MediaErrorCode,
    val sizeBytes: Long? = null,
    val sizeSource: DownloadState? = null,
) : Exception(message) {

    class UnsupportedUrlException(message: String) :
        MediaDownloadException(message, MediaErrorCode.UNSUPPORTED_URL)

    class HttpStatusException(val httpStatus: Int) :
        MediaDownloadException(
            "Media download failed with HTTP $httpStatus",
            MediaErrorCode.HTTP_STATUS,
        )

    /**
     * For example, maxBytes 5000 gives "Media file exceeds 5000-byte cap", and a null maxBytes
     * gives "configured cap"; maxBytes itself is not kept.
     */
    class SizeCapException(
        sizeBytes: Long? = null,
        sizeSource: DownloadState? = null,
        maxBytes: Long? = null,
    ) : MediaDownloadException(
        "Media file exceeds ${maxBytes?.let { "$it-byte" } ?: "configured"} cap",
        MediaErrorCode.SIZE_CAP,
        sizeBytes,
        sizeSource,
    )

    class TimeoutException :
        MediaDownloadException("Media download timed out", MediaErrorCode.TIMEOUT)

    class FilesystemException(message: String) :
        MediaDownloadException(message, MediaErrorCode.FILESYSTEM)

    class TlsTrustException(message: String) :
        MediaDownloadException(message, MediaErrorCode.TLS_TRUST)

    class NetworkException(message: String) :
        MediaDownloadException(message, MediaErrorCode.NETWORK)

    class CancelledException :
        MediaDownloadException("Media download cancelled", MediaErrorCode.CANCELLED)

    companion object {

        private fun nextCause(it: Throwable): Throwable? = it.cause

        fun causeChain(e: Exception): Sequence<Throwable?> {
            // Starts at e.cause rather than e and stops at the first null cause or after eight
            // entries, so a cyclic chain still ends; with no cause the sequence is empty.
            return generateSequence(e.cause) { cause -> nextCause(cause) }.take(8)
        }
    }
}
