/*
 * Decides whether to retry a purchase step after a failure. With fewer than two earlier attempts,
 * it posts a RetryTask to the activity's handler after a delay that grows with the attempt.
 * Otherwise it clears purchaseBusy and reports a fixed billing status message. Mode 0 retries with
 * a JSON payload through RetryTask mode 2; any other mode retries a ChainedAction through
 * RetryTask mode 1.
 */
package app.bridge;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import tasks.RetryTask;

public final class RetryAction implements Function0<Object> {
    public final int mode;
    public final int attempt;
    public final MainActivity activity;
    public final StorePurchaseReceipt callback;
    /**
     * Must be a JSONObject in mode 0 and a ChainedAction otherwise, since invoke casts it to that
     * type.
     */
    public final Object data;

    public RetryAction(int attempt, int mode, StorePurchaseReceipt storePurchaseReceipt, MainActivity mainActivity, Object obj) {
        this.mode = mode;
        this.attempt = attempt;
        this.activity = mainActivity;
        this.callback = storePurchaseReceipt;
        this.data = obj;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        int attempt = this.attempt;
        MainActivity mainActivity = this.activity;
        StorePurchaseReceipt storePurchaseReceipt = this.callback;
        switch (mode) {
            case 0:
                JSONObject jsonObject = (JSONObject) this.data;
                // Up to two further tries, each with a longer delay.
                if (attempt < 2) {
                    // Example: attempt 0 waits 900 ms and attempt 1 waits 1800 ms; attempt 2 takes
                    // the else branch.
                    mainActivity.handler.postDelayed(new RetryTask(attempt, 2, storePurchaseReceipt,
                            mainActivity, jsonObject), (attempt + 1) * 900L);
                } else {
                    // Clearing purchaseBusy ends the purchase attempt once retries run out, and
                    // only then is the message sent.
                    mainActivity.purchaseBusy = false;
                    mainActivity.dispatchBillingStatus("\u0627\u0639\u062a\u0628\u0627\u0631 \u0634\u0627\u0631\u0698 \u0634\u062f\u060c \u0627\u0645\u0627 \u0646\u0647\u0627\u06cc\u06cc\u200c\u0633\u0627\u0632\u06cc \u0631\u0633\u06cc\u062f \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u0627\u067e \u0631\u0627 \u0628\u0627\u0632 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", true, false);
                }
                return Unit.INSTANCE;
            default:
                ChainedAction chainedAction = (ChainedAction) this.data;
                // Same two-retry limit and delay, but RetryTask receives mode 1 and the chained
                // step to resume.
                if (attempt < 2) {
                    mainActivity.handler.postDelayed(new RetryTask(attempt, 1, storePurchaseReceipt,
                            mainActivity, chainedAction), (attempt + 1) * 900L);
                } else {
                    mainActivity.purchaseBusy = false;
                    mainActivity.dispatchBillingStatus("\u062e\u0631\u06cc\u062f \u0642\u0628\u0644\u06cc \u0647\u0646\u0648\u0632 \u062f\u0631 \u0641\u0631\u0648\u0634\u06af\u0627\u0647 \u0622\u0632\u0627\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", true, false);
                }
                return Unit.INSTANCE;
        }
    }
}
