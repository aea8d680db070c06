package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

// Pre-caches media files under the app cache dir, keyed by a SHA-256 of the URL,
// with a per-file size cap.
internal class MediaFileCache(
    context: Context,
    internal val timeoutMillis: Long = 30_000L,
    // Per-file pre-cache size cap. Default from remote config; values outside
    // 1..524288000 fall back to 104857600 rather than disabling the cap.
    internal val maxFileSizeBytes: Long =
        RemoteConfig.getLong(
            104_857_600L,
            "mediaPrecacheMaxFileSizeBytes",
        ).takeIf { it in 1L..524_288_000L }
            ?: 104_857_600L,
    // Production defaults to a plain `File.renameTo` publish and a FileOutputStream sink.
    internal val publishFile: (partialFile: File, destinationFile: File) -> Boolean =
        { partial, destination -> partial.renameTo(destination) },
    internal val openOutputStream: (destinationFile: File) -> OutputStream = { FileOutputStream(it) },
) {
    // Cached files live under cacheDir/io.meltavan.sdk/media; getFile and cacheFileName
    // together decide which file a URL maps to.
    internal val mediaDir = File(File(context.cacheDir, "io.meltavan.sdk"), "media")

    // Volatile so a shutdown set on one thread is seen by precache on another. Once set, new
    // precache calls throw; downloads already running are not stopped here.
    @Volatile
    internal var shutdown: Boolean = false

    // Bounded download pool + a SupervisorJob parent so one failing pre-cache
    // doesn't cancel siblings.
    internal val scope =
        CoroutineScope(Dispatchers.IO.limitedParallelism(4) + SupervisorJob())

    // Returns the cached file for `url`, or null when it is not cached. A cached file
    // above the size cap is deleted and reported as too large.
    fun getFile(url: String): MediaPrecacheResult? {
        // Only a regular file counts as cached; a missing path or a directory returns null.
        val file = File(mediaDir, cacheFileName(url)).takeIf { it.isFile } ?: return null
        val length = file.length()
        // A file exactly maxFileSizeBytes long is still served.
        if (length <= maxFileSizeBytes) {
            return MediaPrecacheResult(
                file,
                MediaPrecacheDiagnostic(
                    MediaErrorCode.CACHED,
                    length,
                    DownloadState.DOWNLOADED,
                    maxFileSizeBytes,
                ),
            )
        }
        // Deleted before throwing, so the next precache finds no file and downloads again instead
        // of failing on the same file.
        file.delete()
        val error = MediaDownloadException.SizeCapException(
            length,
            DownloadState.DOWNLOADED,
            maxFileSizeBytes,
        )
        logPrecacheFailure(error, null)
        // precache does not catch this, so SizeCapException reaches precache's caller as
        // well.
        throw error
    }

    @Throws(
        MediaDownloadException.CancelledException::class,
        MediaDownloadException.UnsupportedUrlException::class,
    )
    suspend fun precache(url: String): MediaPrecacheResult {
        if (shutdown) {
            throw MediaDownloadException.CancelledException()
        }
        // OkHttp parses only http and https, so any other scheme is rejected before the cache
        // lookup.
        if (url.toHttpUrlOrNull() == null) {
            throw MediaDownloadException.UnsupportedUrlException("Unsupported media URL: $url")
        }
        getFile(url)?.let { return it }
        // Runs in the cache's own scope, not the caller's, so cancelling the caller does not stop
        // the download; the catch below cancels it explicitly.
        val deferred = scope.async { downloadMedia(url) }
        return try {
            deferred.await()
        } catch (e: CancellationException) {
            // Stop the download; rethrow the caller's own cancellation if it was cancelled,
            // otherwise report the pre-cache as cancelled.
            deferred.cancel()
            coroutineContext.ensureActive()
            throw MediaDownloadException.CancelledException()
        }
    }

    companion object {
        private const val TAG = "MediaFileCache"

        // Hex SHA-256 of the URL plus the extension of its last path segment ("mp4" when none).
        fun cacheFileName(url: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8))
            // Each of the 32 digest bytes becomes two lowercase hex digits, negative bytes
            // included, so the hash is always 64 chars.
            val hash = digest.joinToString("") { "%02x".format(it) }
            // Query and fragment are cut first, so "clip?v=1.2" does not yield the extension "2".
            val extension = url
                .substringBefore('?')
                .substringBefore('#')
                .substringAfterLast('/')
                .substringAfterLast('.', "")
            return hash + "." + extension.ifEmpty { "mp4" }
        }

        fun logPrecacheFailure(error: MediaDownloadException, cause: Exception?) {
            VelocityLogger.sdkWarn(
                TAG,
                "pre-cache failed: ${error.message}",
                101,
                cause,
            )
        }
    }
}
