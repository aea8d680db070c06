package unnamed

/**
 * Where a media size came from: the Content-Length header, the bytes counted so far when a
 * download was cut off (a lower bound), or the complete downloaded file. [wireValue] is the form
 * reported in the media-cache event data.
 */
internal enum class DownloadState(val wireValue: String) {
    CONTENT_LENGTH("content_length"),
    LOWER_BOUND("lower_bound"),
    DOWNLOADED("downloaded"),
}
