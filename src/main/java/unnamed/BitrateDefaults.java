/*
 * Builds the default video rendition bitrate settings in kilobits per second, reading each one
 * from RemoteConfig.
 */
package unnamed;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class BitrateDefaults
{
    public static final BitrateDefaults INSTANCE;
    
    static {
        INSTANCE = new BitrateDefaults();
    }
    
    private BitrateDefaults() {
    }
    
    public static Map<String, Integer> defaultBitrateConfig() {
        final RemoteConfig instance = RemoteConfig.INSTANCE;
        // Each setting is read with getLong, passing its key together with 300, 4000, 2500, 1200
        // or 1200, and then narrowed to int. The map is rebuilt on every call rather than cached.
        return MapsKt.mapOf(TuplesKt.to("minBitrateKbps", Integer.valueOf((int)instance.getLong(300L, "renditionMinBitrateKbps"))), TuplesKt.to("maxBitrateKbps", Integer.valueOf((int)instance.getLong(4000L, "renditionMaxBitrateKbps"))), TuplesKt.to("targetBitrateKbps", Integer.valueOf((int)instance.getLong(2500L, "renditionTargetBitrateKbps"))), TuplesKt.to("meteredCapKbps", Integer.valueOf((int)instance.getLong(1200L, "renditionMeteredCapKbps"))), TuplesKt.to("meteredTargetKbps", Integer.valueOf((int)instance.getLong(1200L, "renditionMeteredTargetKbps"))));
    }
}
