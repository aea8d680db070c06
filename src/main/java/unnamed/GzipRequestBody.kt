package unnamed

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import okio.GzipSink
import okio.buffer

/**
 * Wraps a [RequestBody] with gzip compression. The original body's bytes are
 * written through a [GzipSink] during construction; [writeTo] emits the
 * pre-compressed bytes, so [contentLength] is the compressed size.
 */
internal class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {

    /**
     * The body is compressed once, here. Repeated writeTo calls resend the same bytes without
     * rewriting the delegate.
     */
    internal val gzippedContent: ByteString = run {
        val buffer = Buffer()
        // Closing the GzipSink via use writes the gzip trailer. Reading the buffer before closing
        // would give an incomplete stream.
        GzipSink(buffer).buffer().use { delegate.writeTo(it) }
        buffer.readByteString()
    }

    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = gzippedContent.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        sink.write(gzippedContent)
    }
}
