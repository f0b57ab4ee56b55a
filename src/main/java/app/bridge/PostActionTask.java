package app.bridge;

import com.bririlix.minierp.MainActivity;

import core.VoidResult;
import functions.Action;

public final class PostActionTask implements Action {
    public final int mode;
    public final MainActivity activity;
    public final int requestId;

    public PostActionTask(int requestId, int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.activity = mainActivity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.requestId, 2, mainActivity));
                return VoidResult.INSTANCE;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.requestId, 0, mainActivity));
                return VoidResult.INSTANCE;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.requestId, 1, mainActivity));
                return VoidResult.INSTANCE;
            }
        }
    }
}
