package app.bridge;

import com.bririlix.minierp.MainActivity;

import ir.cafebazaar.poolakey.request.PurchaseRequest;

public final class PurchaseTask2 implements Runnable {
    public final MainActivity activity;
    public final String productId;
    public final String title;
    public final int requestCode;
    public final String errorMessage;
    public final String label;
    public final String extra;
    public final String payload;
    public final boolean isInApp;

    public PurchaseTask2(MainActivity activity, String productId, String title, int requestCode, String errorMessage, String label, String extra, String payload, boolean isInApp) {
        this.activity = activity;
        this.productId = productId;
        this.title = title;
        this.requestCode = requestCode;
        this.errorMessage = errorMessage;
        this.label = label;
        this.extra = extra;
        this.payload = payload;
        this.isInApp = isInApp;
    }

    @Override
    public final void run() {
        int initTrigger = MainActivity.initTrigger;
        String payload = this.payload;
        MainActivity activity = this.activity;
        PurchaseManager purchaseManager = activity.getPurchaseManager();
        ActivityCallback firstCallback = new ActivityCallback(activity, 1);
        String title = this.title;
        String productId = this.productId;
        String errorMessage = this.errorMessage;
        String label = this.label;
        String extra = this.extra;
        int requestCode = this.requestCode;
        PurchaseCallback purchaseResultCallback = new PurchaseCallback(activity, title,
                productId, requestCode,
                errorMessage, label, extra);
        ActivityCallback secondCallback = new ActivityCallback(activity, 2);
        ActivityCallback thirdCallback = new ActivityCallback(activity, 3);
        PaymentRequest purchaseFlowCallback = new PaymentRequest(firstCallback, thirdCallback,
                secondCallback,
                purchaseResultCallback);
        PurchaseRequest purchaseRequest = new PurchaseRequest(productId, payload, null, 4, null);
        androidx.activity.l_2 host = purchaseManager.activity;
        boolean isInApp = this.isInApp;
        androidx.activity.j_2 lifecycleOwner = host.j_3;
        if (isInApp) {
            purchaseManager.getPayment().purchaseProduct(lifecycleOwner, purchaseRequest, purchaseFlowCallback);
            return;
        }
        purchaseManager.getPayment().subscribeProduct(lifecycleOwner, purchaseRequest, purchaseFlowCallback);
    }
}
