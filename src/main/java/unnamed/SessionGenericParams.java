/*
 * Keeps the latest generic parameters in a volatile field that starts as an empty map and is
 * replaced whole on each update, so readers see either the old map or the new one.
 */
package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class SessionGenericParams
{
    public static final SessionGenericParams instance;
    public static volatile Map<String, String> genericParams;
    
    static {
        instance = new SessionGenericParams();
        SessionGenericParams.genericParams = MapsKt.emptyMap();
    }
    
    private SessionGenericParams() {
    }
    
    public static void setGenericParams(final Map<String, String> map) {
        // Null input is logged and ignored, so the previous map stays in place.
        if (map == null) {
            VelocityLogger.info("", "[SessionGenericParams] genericParams absent from server response, skipping update");
            return;
        }
        // toMap takes a snapshot, so later changes to the caller's map do not reach the stored
        // one.
        SessionGenericParams.genericParams = MapsKt.toMap(map);
        final StringBuilder sb = new StringBuilder();
        sb.append("[SessionGenericParams] Configured with ");
        sb.append(map.size());
        sb.append(" key(s)");
        // For example, a three-entry map logs "Configured with 3 key(s)".
        VelocityLogger.info("", sb.toString());
    }
}
