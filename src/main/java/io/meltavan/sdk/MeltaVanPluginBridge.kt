package io.meltavan.sdk

import android.os.Looper
import io.meltavan.sdk.ads.nativead.VelocityNativeAdView
import io.meltavan.sdk.ads.nativead.VelocityNativeAdViewHeight
import io.meltavan.sdk.models.MeltaVanError
import kotlin.jvm.JvmStatic
import unnamed.MainThreadHolder
import unnamed.SdkInitializer
import unnamed.VelocityLogger

/**
 * Entry points for cross-platform plugins.
 */
object MeltaVanPluginBridge {

    /**
     * Stored globally; a later call replaces earlier plugin info.
     */
    @JvmStatic
    fun setPluginInfo(type: String, version: String) {
        SdkInitializer.pluginType = type
        SdkInitializer.pluginVersion = version
        VelocityLogger.log("", "Plugin info set: type=$type, version=$version")
    }

    /**
     * Sets the effective-render listener on [view], posting to the main thread
     * when called from another thread.
     */
    @JvmStatic
    public fun setNativeEffectiveRenderListener(
        view: VelocityNativeAdView,
        listener: ((NativeEffectiveRender) -> Unit)?,
    ) {
        // The listener field is only written on the main thread. Off-thread calls post and return
        // at once, so the new listener is not yet set when this returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { view.effectiveRenderListener = listener }
            return
        }
        view.effectiveRenderListener = listener
    }

    /** Current effective render of [view], or null. */
    @JvmStatic
    public fun nativeEffectiveRender(
        view: VelocityNativeAdView,
    ): NativeEffectiveRender? = view.effectiveRenderOrNull()

    /**
     * Sets the render-failure listener on [view], posting to the main thread
     * when called from another thread.
     */
    @JvmStatic
    public fun setNativeRenderFailureListener(
        view: VelocityNativeAdView,
        listener: ((MeltaVanError) -> Unit)?,
    ) {
        // Same main-thread hop as the effective-render listener; passing null clears the listener.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHolder.mainHandler.post { view.renderFailureListener = listener }
            return
        }
        view.renderFailureListener = listener
    }

    /**
     * Height and media string of the view's current effective render.
     */
    data class NativeEffectiveRender(
        val height: VelocityNativeAdViewHeight,
        val media: String,
    )
}
