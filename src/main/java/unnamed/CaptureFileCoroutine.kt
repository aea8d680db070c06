package unnamed

import android.content.Context
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Creates a capture file in the captures directory on [FileChooser.ioDispatcher], then opens the
 * chooser with the camera offered. Without a file only the gallery is offered. The file is deleted
 * instead when the request is no longer the current one or no file callback is waiting.
 */
internal suspend fun FileChooser.CaptureFileCoroutine(
    context: Context,
    requestId: Int,
) {
    val folderName = sessionDirectory()
    val capturesDir = if (folderName != null) File(File(context.cacheDir, "velocity_ads_agent_captures"), folderName) else File(context.cacheDir, "velocity_ads_agent_captures")
    val capture = withContext(ioDispatcher) {
        PhotoFileCreator(capturesDir).createFile()
    }
    // Checked after the file is made, because the request may be answered or replaced meanwhile.
    val stale = requestId != this.requestId || this.fileCallback == null
    if (stale) {
        if (capture != null) withContext(ioDispatcher) { capture.delete() }
    } else {
        launchFileChooser(capture)
    }
}
