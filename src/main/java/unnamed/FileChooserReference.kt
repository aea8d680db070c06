package unnamed

import android.net.Uri
import android.webkit.ValueCallback
import io.meltavan.sdk.fullscreen.FullscreenAdActivity

/**
 * Bound method reference to the `openFileChooser` method of a [FullscreenAdActivity].
 */
internal class FileChooserReference(
    private val receiver: FullscreenAdActivity
) : (ValueCallback<Array<Uri>>) -> Boolean {

    /**
     * Returns openFileChooser's result. The callback is passed through unchanged.
     */
    override fun invoke(callback: ValueCallback<Array<Uri>>): Boolean =
        receiver.openFileChooser(callback)
}
