/*
 * Click handler that asks the activity to show its primary view, whichever view was clicked.
 */
package app.bridge;

import android.view.View;

import com.bririlix.minierp.MainActivity;

public final class MainButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainButtonClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showPrimaryView();
    }
}
