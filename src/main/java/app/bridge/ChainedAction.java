/*
 * Advances a list of store purchase receipts by one step. When invoked after the step at index, it
 * either runs the completion callback or queues a PurchaseTask for the next receipt on the
 * activity's executor. The token, order id, attempt, user id, server URL and key are passed along
 * unchanged, and the same list and callback are handed to each new task. The callback therefore
 * runs once the index reaches the end of the list.
 */
package app.bridge;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class ChainedAction implements Function0<Object> {
    public final MainActivity activity;
    /**
     * Raw list; each element is cast to StorePurchaseReceipt when its turn comes.
     */
    public final ArrayList steps;
    public final int index;
    public final String token;
    public final String orderId;
    public final int attempt;
    public final String userId;
    public final String serverUrl;
    public final String apiKey;
    public final ChainCallback onComplete;

    public ChainedAction(MainActivity mainActivity, ArrayList steps, int index, String token, String orderId,
                  int attempt, String userId, String serverUrl, String apiKey,
                  ChainCallback chainCallback) {
        this.activity = mainActivity;
        this.steps = steps;
        this.index = index;
        this.token = token;
        this.orderId = orderId;
        this.attempt = attempt;
        this.userId = userId;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.onComplete = chainCallback;
    }

    @Override
    public final Object invoke() {
        int nextIndex = this.index + 1;
        ArrayList structure = this.steps;
        String token = this.token;
        String orderId = this.orderId;
        String userId = this.userId;
        ChainCallback chainCallback = this.onComplete;
        MainActivity mainActivity = this.activity;
        // Example: with three receipts and index 2, nextIndex is 3 and the callback runs; with
        // index 0, the receipt at position 1 is queued. If the list holds no further element,
        // control goes straight to the callback.
        if (nextIndex >= structure.size()) {
            chainCallback.invoke();
        } else {
            StorePurchaseReceipt receipt = (StorePurchaseReceipt) structure.get(nextIndex);
            PurchaseTask task = new PurchaseTask(mainActivity, token, orderId,
                    receipt,
                    this.apiKey, this.attempt, this.serverUrl,
                    userId, structure, nextIndex, chainCallback);
            // Handed to the activity's executor; invoke does not wait for the task.
            mainActivity.executor.execute(task);
        }
        return Unit.INSTANCE;
    }
}
