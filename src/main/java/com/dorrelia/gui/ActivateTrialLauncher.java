/*
 * On a toggle callback, opens TrialMainActivity from the stored ActivateActivity and then finishes
 * that activity, whatever the flag value.
 */
package com.dorrelia.gui;

import android.content.Intent;

import com.dorrelia.api.callback.ToggleCallback;
import com.dorrelia.xnmvpntrial.TrialMainActivity;

final class ActivateTrialLauncher extends ToggleCallback {
    final ActivateActivity activity;

    ActivateTrialLauncher(ActivateActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onToggle(boolean flag) {
        Intent intent = new Intent(this.activity, TrialMainActivity.class);
        this.activity.startActivity(intent);
        // finish comes after startActivity, so the trial screen is already requested when this one
        // closes.
        this.activity.finish();
    }
}
