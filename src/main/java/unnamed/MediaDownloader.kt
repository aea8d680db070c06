/*
 * Downloads one media URL into a destination file through a stream opened by the cache, enforcing
 * the cache's byte cap and timeout. download() makes sure the media directory exists, runs a
 * blocking OkHttp GET on a client derived from ClientPool.longClient, then copies the body in 64
 * KiB chunks. It checks for coroutine cancellation between reads and counts bytes before writing
 * them. Failures come out as MediaDownloadException subtypes, except a missing body, which is a
 * plain IOException.
 */
package unnamed

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Streaming OkHttp download. A response whose Content-Length header is over the cap
 * is rejected before any body bytes are read; otherwise the download aborts as soon
 * as the delivered bytes cross the cap.
 */
internal class MediaDownloader(
    private val cache: MediaFileCache,
    private val url: String,
    private val destination: File,
) {
    @Throws(MediaDownloadException::class)
    suspend fun download(): Long {
        // isDirectory is checked again after mkdirs() fails, because mkdirs() also returns false
        // when the directory was created by another thread or process in the meantime.
        if (!cache.mediaDir.isDirectory && !cache.mediaDir.mkdirs() && !cache.mediaDir.isDirectory) {
            throw MediaDownloadException.FilesystemException(
                "Cannot create media cache directory"
            )
        }
        val request = Request.Builder().url(url).get().build()
        // The derived client keeps the shared client's setup, but the cache's timeout applies to
        // both connect and each read.
        val downloadClient = ClientPool.longClient.newBuilder()
            .connectTimeout(cache.timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(cache.timeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        downloadClient.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw MediaDownloadException.HttpStatusException(resp.code)
            }
            // A missing or non-numeric header gives -1, which never exceeds the cap, so the check
            // relies on counting bytes during the copy; with a 10,000,000-byte cap, a header of
            // 12,000,000 is rejected here before any body byte is read.
            val contentLength = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            if (contentLength > cache.maxFileSizeBytes) {
                throw MediaDownloadException.SizeCapException(
                    sizeBytes = contentLength,
                    sizeSource = DownloadState.CONTENT_LENGTH,
                    maxBytes = cache.maxFileSizeBytes,
                )
            }
            val inputStream = (resp.body ?: throw IOException("Empty response body")).byteStream()
            inputStream.use { input ->
                val outputStream = try {
                    cache.openOutputStream(destination)
                } catch (e: IOException) {
                    throw MediaDownloadException.FilesystemException(
                        "Cannot open temporary media file: ${e.message}",
                    )
                }
                var written = 0L
                try {
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Blocking IO calls never check for cancellation, so check between reads.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        // Counting before writing means the chunk that crosses the cap is never
                        // written; with a 100,000-byte cap, two full 65,536-byte reads give
                        // 131,072 and throw with LOWER_BOUND, leaving 65,536 bytes on disk.
                        written += n
                        if (written > cache.maxFileSizeBytes) {
                            throw MediaDownloadException.SizeCapException(
                                sizeBytes = written,
                                sizeSource = DownloadState.LOWER_BOUND,
                                maxBytes = cache.maxFileSizeBytes,
                            )
                        }
                        try {
                            outputStream.write(buffer, 0, n)
                        } catch (e: IOException) {
                            throw MediaDownloadException.FilesystemException(
                                "Cannot write temporary media file: ${e.message}",
                            )
                        }
                    }
                } catch (e: Throwable) {
                    // Any failure, including cancellation from ensureActive(), closes the output,
                    // attaches a close error as suppressed and rethrows the original exception.
                    try {
                        outputStream.close()
                    } catch (closeError: IOException) {
                        e.addSuppressed(closeError)
                    }
                    throw e
                }
                // On the success path a failed close is reported as a FilesystemException, since
                // buffered bytes may not have reached the file.
                try {
                    outputStream.close()
                } catch (e: IOException) {
                    throw MediaDownloadException.FilesystemException(
                        "Cannot close temporary media file: ${e.message}",
                    )
                }
                // Returns the number of body bytes written, which is at most the cap.
                return written
            }
        }
    }
}
