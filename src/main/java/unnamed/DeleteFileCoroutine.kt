package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Coroutine block that deletes [file]; whether the delete succeeded is ignored. */
internal fun deleteFileCoroutine(file: File): suspend CoroutineScope.() -> Unit = {
    file.delete()
}
