package com.dorrelia.gui;

import android.graphics.Typeface;

import com.dorrelia.api.callback.BooleanMessageCallback;

/**
 * Reports the outcome of activation.
 */
final class ActivationResultCallback extends BooleanMessageCallback {
    final ActivateCallback owner;

    ActivationResultCallback(ActivateCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean success, String message) {
        // On failure, any open license dialog is replaced by a new ACTIVATE dialog that shows the
        // message.
        if (!success) {
            if (this.owner.activity.licenseDialog != null) {
                this.owner.activity.licenseDialog.dismiss();
            }
            MainActivity mainActivity = this.owner.activity;
            mainActivity.licenseDialog = new LicenseDialog(this.owner.activity, this.owner.activity.licenseManager, this.owner.activity.licenseState, DialogType.ACTIVATE,
                    Typeface.createFromAsset(this.owner.activity.getAssets(), "OpenSans-Semibold.ttf"));
            this.owner.activity.licenseDialog.setNote(message);
            this.owner.activity.licenseDialog.show();
        } else if (this.owner.activity.licenseManager != null) {
            this.owner.activity.licenseManager.setActivated(true);
        }
    }
}
