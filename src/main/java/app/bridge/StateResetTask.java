/*
 * Applies the outcome of a billing connection attempt to the activity on the handler's thread.
 * Each mode first checks that its generation still matches connectionGeneration and that the
 * activity is not destroyed, so outcomes from a superseded connection or a destroyed activity are
 * dropped. Modes 0 and 1 mark billing as not ready and schedule a retry. Any other mode marks
 * billing ready, resets the retry state, queries owned products and replays any stored
 * pendingPurchaseJson.
 */
package app.bridge;

import com.bririlix.minierp.MainActivity;

public final class StateResetTask implements Runnable {
    public final int mode;
    public final int generation;
    public final MainActivity activity;

    public StateResetTask(int generation, int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.generation = generation;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int generation = this.generation;
                MainActivity mainActivity = this.activity;
                // Example: if a newer connection has raised connectionGeneration from 3 to 4, a
                // task carrying 3 does nothing.
                if (generation == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = false;
                    mainActivity.scheduleBillingRetry();
                }
                return;
            }
            case 1: {
                int generation = this.generation;
                MainActivity mainActivity = this.activity;
                if (generation == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = false;
                    mainActivity.scheduleBillingRetry();
                }
                return;
            }
            default: {
                int generation = this.generation;
                MainActivity mainActivity = this.activity;
                if (generation == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = true;
                    // Clearing retryCount and retryScheduled undoes the retry state left by
                    // earlier failed attempts.
                    mainActivity.retryCount = 0;
                    mainActivity.retryScheduled = false;
                    mainActivity.queryOwnedProducts();
                    String pendingJson = mainActivity.pendingPurchaseJson;
                    if (pendingJson != null) {
                        // Cleared before posting, so a later ready outcome does not post the same
                        // request again.
                        mainActivity.pendingPurchaseJson = null;
                        mainActivity.handler.post(new ActivityActionRunnable(mainActivity, pendingJson, 4));
                    }
                }
                return;
            }
        }
    }
}
