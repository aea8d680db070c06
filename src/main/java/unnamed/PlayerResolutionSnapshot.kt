/*
 * Pairs a generation number with a player config and cached file.
 */
package unnamed

import io.meltavan.sdk.models.PlayerConfig
import java.io.File

internal data class PlayerResolutionSnapshot(
    val generation: Long,
    val config: PlayerConfig?,
    val cachedPlayerFile: File?,
)
