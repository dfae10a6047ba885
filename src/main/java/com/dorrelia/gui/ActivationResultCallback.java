/*
 * Handles the result of an activation request. A failure replaces the activity's activation dialog
 * with a new LicenseDialog that shows the returned message. A success is passed on through
 * activateCallback.onToggle(true).
 */
package com.dorrelia.gui;

import android.graphics.Typeface;

import com.dorrelia.api.callback.BooleanMessageCallback;

final class ActivationResultCallback extends BooleanMessageCallback {
    final ActivateCallback owner;

    ActivationResultCallback(ActivateCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean success, String message) {
        if (!success) {
            // The old dialog is dismissed first because the field is overwritten next, and the old
            // one would otherwise stay on screen with no reference left to close it.
            if (this.owner.activity.activationDialog != null) {
                this.owner.activity.activationDialog.dismiss();
            }
            ActivateActivity mainActivity = this.owner.activity;
            mainActivity.activationDialog = new LicenseDialog(this.owner.activity, this.owner.activity.activateCallback, this.owner.activity.activateClickListener, DialogType.ACTIVATE,
                    Typeface.createFromAsset(this.owner.activity.getAssets(), "OpenSans-Semibold.ttf"));
            this.owner.activity.activationDialog.setNote(message);
            this.owner.activity.activationDialog.show();
        } else if (this.owner.activity.activateCallback != null) {
            this.owner.activity.activateCallback.onToggle(true);
        }
    }
}
