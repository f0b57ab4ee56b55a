/*
 * Defers a purchase-error report: invoke passes the stored JSON object to the activity's
 * handlePurchaseError and returns Unit, so it can be queued wherever a Function0 is expected.
 */
package app.bridge;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class JsonResultTask implements Function0<Object> {
    public final MainActivity activity;
    public final JSONObject payload;

    public JsonResultTask(MainActivity mainActivity, JSONObject jsonObject) {
        this.activity = mainActivity;
        this.payload = jsonObject;
    }

    @Override
    public final Object invoke() {
        this.activity.handlePurchaseError(this.payload);
        return Unit.INSTANCE;
    }
}
