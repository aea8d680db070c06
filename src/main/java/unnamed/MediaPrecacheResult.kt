/*
 * Pairs a precached media file with the diagnostic about its caching.
 */
package unnamed

import java.io.File

internal data class MediaPrecacheResult(
    val file: File,
    val diagnostic: MediaPrecacheDiagnostic,
)
