/*
 * Ensures the media directory exists, downloads into a uniquely named ".part" file there within
 * timeoutMillis, then tries to publish that file to the URL's cache name. If publishing fails, it
 * falls back to getFile for the URL. Every failure deletes the temp file, is mapped to a
 * MediaDownloadException, logged once through logPrecacheFailure and thrown; only non-timeout
 * coroutine cancellation passes through unmapped.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.UnknownServiceException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Downloads [url] to a temp file inside [mediaDir], then publishes it to the
 * cache path derived from the URL. Deletes the temp file on failure.
 *
 * Failures, including timeouts, are translated into typed [MediaDownloadException]s;
 * any other cancellation is rethrown unchanged.
 */
internal suspend fun MediaFileCache.downloadMedia(url: String): MediaPrecacheResult {
    val targetFile = File(mediaDir, MediaFileCache.cacheFileName(url))
    // mkdirs returns false when the directory already exists, for example if another caller
    // created it in between, so the last isDirectory check accepts that case instead of failing.
    if (!mediaDir.isDirectory && !mediaDir.mkdirs() && !mediaDir.isDirectory) {
        val fsErr = MediaDownloadException.FilesystemException("Cannot create media cache directory")
        MediaFileCache.logPrecacheFailure(fsErr, null)
        throw fsErr
    }

    val tmp: File = try {
        // createTempFile adds a unique part to the name, so two concurrent downloads of the same
        // URL never write to the same temp file.
        File.createTempFile(targetFile.name, ".part", mediaDir)
    } catch (e: IOException) {
        val fsErr = MediaDownloadException.FilesystemException("Cannot create temporary media file: ${e.message}")
        MediaFileCache.logPrecacheFailure(fsErr, e)
        throw fsErr
    }
    return try {
        // When the time limit is hit, withTimeout throws TimeoutCancellationException, which the
        // CancellationException branch below turns into a TimeoutException.
        val bytes = withTimeout(timeoutMillis) { MediaDownloader(this@downloadMedia, url, tmp).download() }
        if (publishFile(tmp, targetFile)) {
            MediaPrecacheResult(
                file = targetFile,
                diagnostic = MediaPrecacheDiagnostic(
                    outcome = MediaErrorCode.CACHED,
                    sizeSource = DownloadState.DOWNLOADED,
                    sizeBytes = bytes,
                    limitBytes = maxFileSizeBytes,
                )
            )
        } else {
            tmp.delete()
            // Publishing failed; fall back to an already cached copy.
            getFile(url)
                ?: throw MediaDownloadException.FilesystemException("Failed to move media download into place")
        }
    } catch (e: CancellationException) {
        // This branch must stay before the Exception branch, because CancellationException is
        // itself an Exception.
        tmp.delete()
        // Plain cancellation is rethrown unchanged so that cancelling the coroutine still
        // propagates.
        if (e !is TimeoutCancellationException) throw e
        val timeoutError = MediaDownloadException.TimeoutException()
        MediaFileCache.logPrecacheFailure(timeoutError, e)
        throw timeoutError
    } catch (e: Exception) {
        tmp.delete()
        // Map to a typed error
        val typedError: MediaDownloadException = when {
            e is MediaDownloadException -> e
            e is SocketTimeoutException ||
                MediaDownloadException.causeChain(e).any { it is SocketTimeoutException } ->
                MediaDownloadException.TimeoutException()
            e is SSLPeerUnverifiedException ||
                e is UnknownServiceException ||
                MediaDownloadException.causeChain(e).any {
                    it is CertificateException ||
                        it is CertPathValidatorException ||
                        it is SSLPeerUnverifiedException
                } -> MediaDownloadException.TlsTrustException(e.message ?: "TLS handshake failed")
            e is MalformedURLException -> MediaDownloadException.UnsupportedUrlException(e.message ?: "Unsupported media URL")
            e is IOException -> MediaDownloadException.NetworkException(e.message ?: "I/O error")
            else -> MediaDownloadException.NetworkException(e.message ?: "Unexpected error")
        }
        // If e was already typed, it is not passed again as its own cause.
        val diagCause = if (typedError !== e) e else null
        MediaFileCache.logPrecacheFailure(typedError, diagCause)
        throw typedError
    }
}
