/*
 * Function0 that carries a billing connection generation. When invoked, it posts a StateResetTask
 * to the activity's handler, so the state change runs on that handler's thread. Its mode maps onto
 * the reset task's mode: 0 posts mode 2, 1 posts mode 0, and any other value posts mode 1.
 */
package app.bridge;

import com.bririlix.minierp.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PostActionTask implements Function0<Object> {
    public final int mode;
    public final MainActivity activity;
    /**
     * Passed through unchanged, so StateResetTask can ignore outcomes from an older connection
     * attempt.
     */
    public final int generation;

    public PostActionTask(int generation, int mode, MainActivity mainActivity) {
        this.mode = mode;
        this.activity = mainActivity;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.generation, 2, mainActivity));
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.generation, 0, mainActivity));
                return Unit.INSTANCE;
            }
            default: {
                MainActivity mainActivity = this.activity;
                mainActivity.handler.post(new StateResetTask(this.generation, 1, mainActivity));
                return Unit.INSTANCE;
            }
        }
    }
}
