package app.bridge;

import com.bririlix.minierp.MainActivity;

public final class StateResetTask implements Runnable {
    public final int mode;
    public final int requestId;
    public final MainActivity activity;

    public StateResetTask(int requestId, int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.requestId = requestId;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                int requestId = this.requestId;
                MainActivity mainActivity = this.activity;
                if (requestId == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = false;
                    mainActivity.scheduleBillingRetry();
                }
                return;
            }
            case 1: {
                int requestId = this.requestId;
                MainActivity mainActivity = this.activity;
                if (requestId == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = false;
                    mainActivity.scheduleBillingRetry();
                }
                return;
            }
            default: {
                int requestId = this.requestId;
                MainActivity mainActivity = this.activity;
                if (requestId == mainActivity.connectionGeneration && !mainActivity.destroyed) {
                    mainActivity.billingConnecting = false;
                    mainActivity.billingReady = true;
                    mainActivity.retryCount = 0;
                    mainActivity.retryScheduled = false;
                    mainActivity.queryOwnedProducts();
                    String pendingJson = mainActivity.pendingPurchaseJson;
                    if (pendingJson != null) {
                        mainActivity.pendingPurchaseJson = null;
                        mainActivity.handler.post(new ActivityActionRunnable(mainActivity, pendingJson, 4));
                    }
                }
                return;
            }
        }
    }
}
