/*
 * Makes the given directory, then creates a uniquely named photo_*.jpg temp file in it, logging an
 * IOException and returning null instead.
 */
package unnamed

import java.io.File
import java.io.IOException

internal class PhotoFileCreator(private val file: File) {
    fun createFile(): File? {
        return try {
            file.mkdirs()
            File.createTempFile("photo_", ".jpg", file)
        } catch (e: IOException) {
            VelocityLogger.info("SponsoredAgentFileChooser", "Could not create a capture file: " + e.message)
            null
        }
    }
}
