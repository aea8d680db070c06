/*
 * Counts the bytes consumed through both read overloads of a wrapped stream and throws IOException
 * on any read attempted once the count reaches capBytes. The callback runs before that first
 * throw; available and close go straight to the delegate.
 */
package unnamed

import java.io.IOException
import java.io.InputStream

/**
 * Reads at most [capBytes] bytes from [delegate]; past the cap it calls [onCapExceeded] once and throws.
 */
internal class CappedInputStream(
    private val delegate: InputStream,
    private val capBytes: Long,
    private val onCapExceeded: () -> Unit,
) : InputStream() {
    private var bytesRead = 0L
    /**
     * Keeps onCapExceeded to a single call even though every later read keeps throwing.
     */
    private var capReached = false

    override fun read(): Int {
        if (bytesRead >= capBytes) {
            if (!capReached) {
                capReached = true
                onCapExceeded()
            }
            throw IOException("proxied media body exceeded the ${capBytes}B cap")
        }
        val b = delegate.read()
        if (b >= 0) bytesRead++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (bytesRead >= capBytes) {
            if (!capReached) {
                capReached = true
                onCapExceeded()
            }
            throw IOException("proxied media body exceeded the ${capBytes}B cap")
        }
        // Shrinks the request to what the cap still allows: with capBytes 100, bytesRead 90 and
        // len 64, only 10 bytes are requested, so bytesRead cannot pass the cap.
        val allowed = minOf(len.toLong(), capBytes - bytesRead).toInt()
        val n = delegate.read(b, off, allowed)
        if (n > 0) bytesRead += n
        return n
    }

    override fun available(): Int = delegate.available()
    override fun close() { delegate.close() }
}
