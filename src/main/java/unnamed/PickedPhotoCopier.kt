/*
 * Returns a non-empty local file for a photo the user picked. An already-selected file is reused
 * when it has content. Otherwise the content URI is copied into a new random folder under the
 * cache directory. Any failure during the copy is logged and yields null.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

internal class PickedPhotoCopier(
    private val context: Context,
    private val cacheDir: File,
    private val selectedFile: File?,
    private val selectedUri: Uri?,
) {
    suspend fun copy(): File? =
        selectedFile?.takeIf { it.length() > 0L } ?: run {
            // A selected file of length 0, which includes one that does not exist, is deleted
            // before falling back to the URI. If the URI is null as well, the result is null.
            selectedFile?.delete()
            selectedUri?.let { uri ->
                try {
                    val resolver = context.contentResolver
                    val mime = resolver.getType(uri)
                    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) cursor.getString(0) else null
                        }
                    // A fresh UUID folder per copy keeps two picks with the same display name from
                    // overwriting each other.
                    val dir = File(cacheDir, UUID.randomUUID().toString()).also { it.mkdirs() }
                    val photoFile = File(dir, FileChooser.buildSafeFileName(name, mime))

                    // A null stream is turned into an IOException, so the catch below logs it and
                    // returns null.
                    resolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(photoFile).use { output -> input.copyTo(output) }
                    } ?: throw IOException("No stream for picked photo")

                    photoFile
                } catch (e: Exception) {
                    VelocityLogger.info(
                        "SponsoredAgentFileChooser",
                        "Could not copy picked photo: ${e.message}",
                    )
                    null
                }
            }
        }
}
