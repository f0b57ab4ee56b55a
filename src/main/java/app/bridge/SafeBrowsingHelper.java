/*
 * Starts WebView Safe Browsing initialization for the activity, with no completion callback.
 */
package app.bridge;

import android.webkit.WebView;

import com.bririlix.minierp.MainActivity;

public abstract class SafeBrowsingHelper {
    public static void enableSafeBrowsing(MainActivity activity) {
        WebView.startSafeBrowsing(activity, null);
    }
}
