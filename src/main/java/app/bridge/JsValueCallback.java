package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.bririlix.minierp.MainActivity;

import core.FailureResult;

import org.json.JSONArray;

import results.ResultFactory;

public final class JsValueCallback implements ValueCallback {
    public final int mode;
    public final MainActivity activity;

    public JsValueCallback(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        Object fallback = "";
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0: {
                int initTrigger = MainActivity.initTrigger;
                CookieManager.getInstance().flush();
                mainActivity.showPrimaryView();
                return;
            }
            case 1: {
                String value = (String) obj;
                int initTrigger = MainActivity.initTrigger;
                Object decoded;
                try {
                    // The script result arrives as a JSON literal; wrap it to unquote it.
                    decoded = new JSONArray("[" + value + "]").getString(0);
                } catch (Throwable th) {
                    decoded = ResultFactory.failure(th);
                }
                String text = (String) (!(decoded instanceof FailureResult) ? decoded : fallback);
                if (text.length() >= 20 && mainActivity.isBiometricAvailable()) {
                    mainActivity.executor.execute(new ActivityActionRunnable(mainActivity, text, 8));
                }
                return;
            }
            default: {
                String value = (String) obj;
                int initTrigger = MainActivity.initTrigger;
                Object decoded;
                try {
                    decoded = new JSONArray("[" + value + "]").getString(0);
                } catch (Throwable th) {
                    decoded = ResultFactory.failure(th);
                }
                String text = (String) (!(decoded instanceof FailureResult) ? decoded : fallback);
                if (text.length() >= 20) {
                    mainActivity.executor.execute(new ActivityActionRunnable(mainActivity, text, 9));
                }
                return;
            }
        }
    }
}
