/*
 * Dialog button handler whose mode chooses between reporting a fixed location status message to
 * the activity and opening this app's page in the system settings.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.bririlix.minierp.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public DialogClickListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity mainActivity = this.activity;
        // Mode 0 reports the message; any other mode builds the settings intent, so only 0 avoids
        // leaving the app.
        switch (this.mode) {
            case 0:
                mainActivity.dispatchLocationStatus("\u0628\u062f\u0648\u0646 \u0627\u062c\u0627\u0632\u0647\u0654 \u00ab\u0647\u0645\u06cc\u0634\u0647\u00bb\u060c \u062b\u0628\u062a \u0628\u06a9\u0631\u0627\u0646\u062f \u0641\u0639\u0627\u0644 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.");
                break;
            default:
                // The package: URI points at this app's own details page, and the intent is
                // launched through the activity's settingsLauncher rather than started directly.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + mainActivity.getPackageName()));
                mainActivity.settingsLauncher.launch(intent);
        }
    }
}
