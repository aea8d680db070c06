/*
 * Gives four AdFormat constants fixed case numbers by ordinal (Interstitial 1, RewardedVideo 2,
 * Banner 3, NativeAd 4) so switch code can branch on stable values. Any other constant reads 0.
 */
package unnamed;

public abstract class AdFormatSwitchMap
{
    public static final int[] $SwitchMap$unnamed$AdFormat;
    
    static {
        final int[] mappings = new int[AdFormat.values().length];
        // A constant missing from the loaded enum raises NoSuchFieldError here, which leaves its
        // slot at 0.
        try {
            mappings[AdFormat.Interstitial.ordinal()] = 1;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdFormat.RewardedVideo.ordinal()] = 2;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdFormat.Banner.ordinal()] = 3;
        }
        catch (final NoSuchFieldError ignored) {
        }
        try {
            mappings[AdFormat.NativeAd.ordinal()] = 4;
        }
        catch (final NoSuchFieldError ignored) {
        }
        $SwitchMap$unnamed$AdFormat = mappings;
    }
}
