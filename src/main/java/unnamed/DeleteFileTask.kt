package unnamed

import java.io.File

/** Deletes a file. */
internal class DeleteFileTask(private val file: File) {
    /** Deletes the file. */
    fun run() {
        // A failed delete returns false, and that result is ignored.
        file.delete()
    }
}
