/*
 * Holds the latest server config map in memory and serves ConfigReader lookups from it through
 * getRawValue. saveConfig applies a map before storing it as JSON under velocity_remote_config, so
 * a serialization failure leaves it applied but unsaved. Applying also reads debugMode and makes
 * each registered ValueHolder gain or drop a log writer to match.
 */
package unnamed

import io.meltavan.sdk.tools.GsonProvider
import java.util.concurrent.CopyOnWriteArrayList

object RemoteConfig :
    ConfigReader("VelocityRemoteConfig") {

    @Volatile
    var config: Map<String, Any?> = emptyMap()
        private set

    val listeners: CopyOnWriteArrayList<ValueHolder> =
        CopyOnWriteArrayList()

    fun saveConfig(configMap: Map<String, Any?>?) {
        if (configMap == null) {
            VelocityLogger.info("", "Received null config from server, skip store it")
            return
        }
        applyConfig(configMap)
        val serialized: String
        try {
            serialized = GsonProvider.getGson().toJson(configMap)
        } catch (e: Exception) {
            val msg = "SdkPreferences: failed to serialize object for key '" +
                    "velocity_remote_config" + "': "
            ExceptionLogger.logException(e, StringBuilder(msg), VelocityLogger, "")
            return
        }
        PreferenceStore.putString("velocity_remote_config", serialized)
    }

    override fun getRawValue(key: String ): Any? {
        return config[key]
    }

    fun applyConfig(configMap: Map<String, Any?>) {
        // The whole map is swapped, and the field is volatile, so other threads see the new
        // reference once it is set.
        config = configMap
        VelocityLogger.info("", "Remote config applied with " + configMap.size + " key(s)")

        // A missing key counts as debug off, which detaches every holder's writer.
        val debugMode = getBoolean("debugMode", false)
        GlobalFlags.enabled = debugMode
        // Each holder attaches or detaches its log writer
        for (listenerRef in listeners) {
            val listener = listenerRef.value
            if (debugMode) {
                if (listener == null) {
                    // A holder that already has a writer keeps it, so repeated debug applies add
                    // no duplicates.
                    listenerRef.value = LogWriter().also {
                        VelocityLogger.writers.add(it)
                    }
                }
            } else {
                listener?.let {
                    VelocityLogger.writers.remove(it)
                }
                listenerRef.value = null
            }
        }
    }
}
