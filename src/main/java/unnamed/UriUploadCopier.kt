package unnamed

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Copies a picked URI into the uploads directory on
 * [FileChooser.ioDispatcher], then delivers the local-file uri to the
 * page via [FileChooser.deliverFiles]. The copy is deleted instead when
 * the request is no longer the current one or no file callback is waiting.
 */
internal suspend fun FileChooser.UriUploadCopier(
    context: Context?,
    requestId: Int,
    targetFile: File?,
    uri: Uri?
) {
    val appContext = context!!
    val folderName = sessionDirectory()
    val destFile = if (folderName != null) File(File(appContext.cacheDir, "velocity_ads_agent_uploads"), folderName) else File(appContext.cacheDir, "velocity_ads_agent_uploads")
    val accepted = withContext(ioDispatcher) {
        PickedPhotoCopier(appContext, destFile, targetFile, uri).copy()
    }
    // Checked after the copy, because the request id or file callback may change while the copy is
    // suspended.
    val stale = requestId != this.requestId || this.fileCallback == null
    if (stale) {
        // A stale copy is deleted on the IO dispatcher instead of being delivered.
        if (accepted != null) withContext(ioDispatcher) { accepted.delete() }
    } else {
        // A failed copy delivers null instead of a file uri.
        deliverFiles(accepted?.let { arrayOf(Uri.fromFile(it)) })
    }
}
