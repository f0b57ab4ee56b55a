package app.bridge;

import androidx.activity.result.ActivityResultRegistry;

import com.bririlix.minierp.MainActivity;

import ir.cafebazaar.poolakey.request.PurchaseRequest;

public final class PurchaseLaunchTask implements Runnable {
    public final MainActivity activity;
    public final String productId;
    public final String title;
    public final int requestCode;
    public final String errorMessage;
    public final String label;
    public final String extra;
    public final String payload;
    public final boolean isInApp;

    public PurchaseLaunchTask(MainActivity activity, String productId, String title, int requestCode, String errorMessage, String label, String extra, String payload, boolean isInApp) {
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
        String payload = this.payload;
        MainActivity activity = this.activity;
        PaymentManager purchaseManager = activity.getBillingManager();
        ActivityValueSupplier firstCallback = new ActivityValueSupplier(activity, 1);
        String title = this.title;
        String productId = this.productId;
        String errorMessage = this.errorMessage;
        String label = this.label;
        String extra = this.extra;
        int requestCode = this.requestCode;
        PurchaseResultCallback purchaseResultCallback = new PurchaseResultCallback(activity, title,
                productId, requestCode,
                errorMessage, label, extra);
        ActivityValueSupplier secondCallback = new ActivityValueSupplier(activity, 2);
        ActivityValueSupplier thirdCallback = new ActivityValueSupplier(activity, 3);
        PurchaseFlowCallback purchaseFlowCallback = new PurchaseFlowCallback(firstCallback, thirdCallback,
                secondCallback,
                purchaseResultCallback);
        PurchaseRequest purchaseRequest = new PurchaseRequest(productId, payload, null);
        boolean isInApp = this.isInApp;
        ActivityResultRegistry registry = purchaseManager.getActivity().getActivityResultRegistry();
        if (isInApp) {
            purchaseManager.getPayment().purchaseProduct(registry, purchaseRequest, purchaseFlowCallback);
            return;
        }
        purchaseManager.getPayment().subscribeProduct(registry, purchaseRequest, purchaseFlowCallback);
    }
}
