/*
 * Converts theme inputs into plain values: a light or dark name from an override or the system
 * night mode, text styles into font entries, and Compose colors into hex strings.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import io.meltavan.sdk.ads.theme.ad.AdTextStyle
import java.util.Locale
import kotlin.math.roundToInt

internal object ThemeStyles {

    fun resolveThemeName(context: Context, darkOverride: Boolean?): String {
        val isDark = darkOverride ?: ((context.resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES)
        return if (isDark) "dark" else "light"
    }

    fun textStyleToMap(prefix: String, style: AdTextStyle?, warnings: ArrayList<String>): LinkedHashMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        style?.fontFamily?.let { map["fontFamily"] = it.value }
        style?.textSizeSp?.let {
            val value = it.toFloat()
            // Sizes round to one decimal: 14.26 times 10 is 142.6, rounds to 143, and gives 14.3;
            // non-finite or non-positive sizes add a warning instead.
            if (value.isFinite() && value > 0f) map["fontSize"] = (value * 10f).roundToInt() / 10f
            else warnings.add("$prefix.textSizeSp: invalid value $value ignored")
        }
        return map
    }

    fun putColorHex(map: LinkedHashMap<String, Any>, key: String, colorValue: Color) {
        if (colorValue == Color.Unspecified) return
        val srgb = colorValue.convert(ColorSpaces.Srgb)
        val a = (srgb.alpha * 255f + 0.5f).toInt().coerceIn(0, 255)
        val r = (srgb.red * 255f + 0.5f).toInt().coerceIn(0, 255)
        val g = (srgb.green * 255f + 0.5f).toInt().coerceIn(0, 255)
        val b = (srgb.blue * 255f + 0.5f).toInt().coerceIn(0, 255)
        // Channels scale to 0–255 with rounding; opaque colors give #RRGGBB, others #RRGGBBAA with
        // alpha last, e.g. red at 0.5 alpha gives 128, so #FF000080.
        map[key] = if (a == 255) String.format(Locale.US, "#%02X%02X%02X", r, g, b)
        else String.format(Locale.US, "#%02X%02X%02X%02X", r, g, b, a)
    }
}
