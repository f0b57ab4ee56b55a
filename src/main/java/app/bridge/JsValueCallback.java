/*
 * Receives the results of scripts evaluated in a WebView and routes them by mode. Mode 0 ignores
 * the value, flushes cookies and shows the primary view. The other modes unwrap the JSON-encoded
 * string result. When that text has at least 20 characters, they queue an ActivityActionRunnable
 * on the activity's executor; mode 1 also requires biometrics to be available.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.bririlix.minierp.MainActivity;


import org.json.JSONArray;

public final class JsValueCallback implements ValueCallback<String> {
    public final int mode;
    public final MainActivity activity;

    public JsValueCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(String value) {
        Object fallback = "";
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // Flushing first writes the WebView's cookies to persistent storage before the
                // view changes.
                CookieManager.getInstance().flush();
                mainActivity.showPrimaryView();
                return;
            }
            case 1: {
                Object decoded;
                try {
                    // The script result arrives as a JSON literal; wrap it to unquote it.
                    decoded = new JSONArray("[" + value + "]").getString(0);
                } catch (Throwable th) {
                    // On a parse failure, the result holds a failure marker, and the cast below
                    // substitutes the fallback, whose length is 0 and so fails the length check.
                    decoded = kotlin.ResultKt.createFailure(th);
                }
                String text = (String) (!(decoded instanceof kotlin.Result.Failure) ? decoded : fallback);
                // Text shorter than 20 characters is dropped without notice; mode 1 also needs
                // biometrics to be available before the text is passed on as action 8.
                if (text.length() >= 20 && mainActivity.isBiometricAvailable()) {
                    mainActivity.executor.execute(new ActivityActionRunnable(mainActivity, text, 8));
                }
                return;
            }
            default: {
                Object decoded;
                try {
                    decoded = new JSONArray("[" + value + "]").getString(0);
                } catch (Throwable th) {
                    decoded = kotlin.ResultKt.createFailure(th);
                }
                String text = (String) (!(decoded instanceof kotlin.Result.Failure) ? decoded : fallback);
                // Same length gate without the biometric check; the text is passed on as action 9.
                if (text.length() >= 20) {
                    mainActivity.executor.execute(new ActivityActionRunnable(mainActivity, text, 9));
                }
                return;
            }
        }
    }
}
