/*
 * Maps only Interstitial (1) and RewardedVideo (2) by AdFormat ordinal. Banner, NativeAd and any
 * other constant read 0.
 */
package unnamed;

public abstract class RewardedAdTypeSwitchMap
{
    public static final int[] $SwitchMap$unnamed$AdFormat;
    
    static {
        final int[] mappings = new int[AdFormat.values().length];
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
        $SwitchMap$unnamed$AdFormat = mappings;
    }
}
