/*
 * A WebView whose content stays pinned at the top-left corner.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;

public final class LockedScrollWebView extends WebView
{
    public LockedScrollWebView(final Context context) {
        super(context);
    }
    
    @Override
    public final void onScrollChanged(final int n, final int n2, final int n3, final int n4) {
        super.onScrollChanged(n, n2, n3, n4);
        // Resets to the origin after every reported scroll, so other parts of the page never come
        // into view.
        this.scrollTo(0, 0);
    }
}
