/*
 * Runnable posted to the service's handler when the server has accepted a location sample. It
 * picks one of two fixed messages according to whether the sample was inside the allowed area and
 * shows it as the service's status notification.
 */
package app.bridge;

import com.bririlix.minierp.BackgroundLocationService;

public final class LocationStatusNotifier implements Runnable {
    public final BackgroundLocationService service;
    /**
     * True selects the inside-area message and false the outside one; the value is fixed at
     * construction.
     */
    public final boolean withinArea;

    public LocationStatusNotifier(BackgroundLocationService backgroundLocationService, boolean withinArea) {
        this.service = backgroundLocationService;
        this.withinArea = withinArea;
    }

    @Override
    public final void run() {
        String message = this.withinArea
                ? "\u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0627\u06cc\u0646 \u0628\u0627\u0632\u0647 \u062f\u0627\u062e\u0644 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f."
                : "\u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f.";
        this.service.showStatusNotification(message);
    }
}
