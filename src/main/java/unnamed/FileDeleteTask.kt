package unnamed

import java.io.File

/** Deletes [file] and reports whether it was removed. */
internal class FileDeleteTask(private val file: File) {
    /**
     * Returns false when the file is missing or could not be removed.
     */
    operator fun invoke(): Boolean = file.delete()
}
