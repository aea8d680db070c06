/*
 * Shares one Handler bound to the main looper, so anything posted to it runs on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHolder {
    public static final MainThreadHolder INSTANCE = new MainThreadHolder();

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MainThreadHolder() {
    }
}
