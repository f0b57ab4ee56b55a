/*
 * Background runnable for the location service, with four jobs chosen by mode. Mode 0 drains the
 * service's queue of location entries: it sends each one to the server and uses the response to
 * decide whether to drop the entry, leave it queued or stop. Mode 1 stops the service, and mode 2
 * does so after showing a notification. The remaining mode either ends an expired tracking window
 * or reports that the connection is down. Mode 0 posts mode 1 and LocationStatusNotifier back to
 * the service's handler, and it clears uploadRunning in a finally block.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;

import kotlin.collections.ArraysKt;

import com.bririlix.minierp.BackgroundLocationService;

import org.json.JSONObject;

public final class LocationUploadTask implements Runnable {
    public final int mode;
    public final BackgroundLocationService service;

    public LocationUploadTask(BackgroundLocationService backgroundLocationService, int mode) {
        this.mode = mode;
        this.service = backgroundLocationService;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BackgroundLocationService worker = this.service;
                try {
                    // Each pass peeks at the head entry, which is removed only through
                    // removeQueuedBucket, so any break leaves that entry queued for the next run.
                    while (true) {
                        JSONObject entry = worker.peekQueuedEntry();
                        if (entry == null) {
                            break;
                        }
                        // The bucket is read and then stripped from the payload before sending; it
                        // is used here to remove the entry and record progress, and -1 stands for
                        // a missing bucket.
                        long bucket = entry.optLong("bucket", -1L);
                        entry.remove("bucket");
                        entry.put("action", "record");
                        ApiResponse result = worker.sendToServer(entry);
                        JSONObject json = result.json;
                        int code = result.code;
                        Handler mainHandler = worker.handler;
                        // An auth rejection posts mode 1, which stops the service on the handler's
                        // thread, and leaves the entry queued.
                        if (code == 401 || code == 403) {
                            mainHandler.post(new LocationUploadTask(worker, 1));
                            break;
                        }
                        // A 422 discards the entry instead of retrying it and moves on to the next
                        // one.
                        if (code == 422) {
                            worker.removeQueuedBucket(bucket);
                            continue;
                        }
                        // Continuing requires a 2xx code with ok set to true; any other response
                        // reaches the final break and keeps the entry.
                        if (200 <= code && code < 300 && json.optBoolean("ok")) {
                            boolean accepted = json.optBoolean("accepted");
                            boolean duplicateBucket = json.optBoolean("duplicate_bucket");
                            String skipReason = json.optString("skip_reason");
                            // These skip reasons count as final, so a skipped entry is removed
                            // like an accepted one instead of being retried.
                            boolean skipped = ArraysKt.toSet(new String[]{
                                            "outside_standard_shift", "non_standard_shift",
                                            "low_accuracy", "missing_accuracy"})
                                    .contains(skipReason);
                            // Example: accepted false, duplicate_bucket false and skip_reason
                            // low_accuracy remove the entry without saving progress; with any
                            // other reason the pass stops and the entry stays queued.
                            if (!accepted && !duplicateBucket && !skipped) {
                                break;
                            }
                            worker.removeQueuedBucket(bucket);
                            // Only accepted or duplicate entries advance last_uploaded_bucket;
                            // skipped entries do not.
                            if (accepted || duplicateBucket) {
                                worker.getSharedPreferences("minilomezh_background_location", Context.MODE_PRIVATE)
                                        .edit().putLong("last_uploaded_bucket", bucket).apply();
                            }
                            if (accepted) {
                                // A missing within_allowed_area reads as 0 and so counts as
                                // outside.
                                boolean withinArea = json.optInt("within_allowed_area", 0) == 1;
                                mainHandler.post(new LocationStatusNotifier(worker, withinArea));
                            }
                            continue;
                        }
                        break;
                    }
                } catch (Exception ex) {
                    // Any failure ends this upload pass.
                } finally {
                    // Resetting the flag here covers every exit path, including the auth break and
                    // a thrown exception.
                    worker.uploadRunning.set(false);
                }
                return;
            }
            case 1: {
                this.service.stopSelf();
                return;
            }
            case 2: {
                BackgroundLocationService worker = this.service;
                // Shows a fixed message before stopping the service.
                worker.showStatusNotification("\u0627\u0639\u062a\u0628\u0627\u0631 \u062f\u0633\u062a\u06af\u0627\u0647 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u061b \u0627\u067e \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.");
                worker.stopSelf();
                return;
            }
            default: {
                BackgroundLocationService worker = this.service;
                // A positive trackingUntilMillis that has already passed ends tracking: the flags
                // are cleared, updateTracking applies them and a fixed message is shown.
                // Otherwise, including when no end time is set, a different fixed message is
                // shown.
                if (worker.trackingUntilMillis > 0L && System.currentTimeMillis() > worker.trackingUntilMillis) {
                    worker.trackingActive = false;
                    worker.trackingUntilMillis = 0L;
                    worker.updateTracking();
                    worker.showStatusNotification("\u0628\u0627\u0632\u0647\u0654 \u0634\u06cc\u0641\u062a \u067e\u0627\u06cc\u0627\u0646 \u06cc\u0627\u0641\u062a\u061b \u0645\u0646\u062a\u0638\u0631 \u0628\u0631\u0631\u0633\u06cc \u0628\u0639\u062f\u06cc");
                } else {
                    worker.showStatusNotification("\u0627\u0631\u062a\u0628\u0627\u0637 \u062b\u0628\u062a \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0645\u0648\u0642\u062a\u0627\u064b \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a\u061b \u0646\u0645\u0648\u0646\u0647\u200c\u0647\u0627 \u0627\u0645\u0646 \u0646\u06af\u0647\u200c\u062f\u0627\u0631\u06cc \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.");
                }
                return;
            }
        }
    }
}
