package app.bridge;

import com.bririlix.minierp.MainActivity;

import core.VoidResult;
import functions.Action;

import org.json.JSONObject;

public final class JsonResultTask implements Action {
    public final MainActivity activity;
    public final JSONObject payload;

    public JsonResultTask(MainActivity mainActivity, JSONObject jsonObject) {
        this.activity = mainActivity;
        this.payload = jsonObject;
    }

    @Override
    public final Object invoke() {
        int initTrigger = MainActivity.initTrigger;
        this.activity.handlePurchaseError(this.payload);
        return VoidResult.INSTANCE;
    }
}
