/*
 * Groups an ad color scheme and typography with optional dark-theme and corner-radius values, all
 * defaulting when omitted.
 */
package unnamed

import io.meltavan.sdk.ads.theme.ad.AdColorScheme
import io.meltavan.sdk.ads.theme.ad.AdTypography
import java.util.concurrent.atomic.AtomicBoolean

internal class AdThemeConfig(
    val colorScheme: AdColorScheme = AdColorScheme(),
    val adTypography: AdTypography = AdTypography(),
    val darkTheme: Boolean? = null,
    val cornerRadiusDp: Int? = null,
) {
    /**
     * Starts false; being atomic, it can be checked and set across threads.
     */
    val initialized = AtomicBoolean(false)
}
