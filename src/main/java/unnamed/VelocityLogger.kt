package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Messages are only forwarded to registered listeners; with none registered, every call does
 * nothing.
 */
internal object VelocityLogger {

    /** Listeners that receive every mirrored log message. */
    val listeners = CopyOnWriteArrayList<SdkLogger>()

    fun info(tag: String = "", message: String) {
        if (listeners.isNotEmpty()) {
            // An empty tag gives plain "MeltaVanSDK", and "Net" gives "MeltaVanSDK-Net". A
            // blank but non-empty tag is still appended.
            val mirrorTag = if (tag.isEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logInfo(mirrorTag, message)
            }
        }
    }

    fun verbose(tag: String = "", message: String) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logVerbose(mirrorTag, message)
            }
        }
    }

    fun debug(tag: String = "", message: String, level: Int, throwable: Throwable? = null) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            listeners.forEach { listener ->
                listener.logDebugWithError(mirrorTag, message, level, throwable)
            }
        }
    }

    fun log(
        tag: String = "",
        message: String,
        level: Int,
        throwable: Throwable? = null,
        extras: ExtraData? = null,
    ) {
        if (listeners.isNotEmpty()) {
            val mirrorTag = if (tag.isEmpty()) "MeltaVanSDK" else "MeltaVanSDK-$tag"
            // Non-null extras select the metadata variant. Without them, the error variant
            // receives the throwable, which may be null.
            listeners.forEach { listener ->
                if (extras != null) listener.logInfoWithMetadata(mirrorTag, message, level, throwable, extras) else listener.logInfoWithError(mirrorTag, message, level, throwable)
            }
        }
    }

}
