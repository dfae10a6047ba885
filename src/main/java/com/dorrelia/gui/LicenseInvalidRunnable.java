/*
 * Runs on the UI thread after a failed licence check: logs the state name, puts a message in
 * MainActivity's verifyDialog, shows the dialog and switches to the ACTIVATION screen.
 */
package com.dorrelia.gui;

import android.util.Log;

import com.dorrelia.api.model.LicenseStatus;

final class LicenseInvalidRunnable implements Runnable {
    final LicenseCheckListener outer;
    final LicenseStatus license;

    LicenseInvalidRunnable(LicenseCheckListener listener, LicenseStatus status) {
        this.outer = listener;
        this.license = status;
    }

    @Override
    public final void run() {
        Log.i("xnvpn", (new StringBuilder()).append("Got Invalid License State:").append(license.state.name()).toString());
        String s = "Your License Key invalid. Please enter your License key or Purchase on Market";
        // When SystemUidNames.isNotMainPackage reports true for the app context, the trial wording
        // replaces the default message.
        if(SystemUidNames.isNotMainPackage(outer.activity.appContext)) {
            s = "Trial License Key invalid. Please enter your License key or Purchase on Market";
        }
        outer.activity.verifyDialog.setNote(s);
        outer.activity.verifyDialog.show();
        outer.activity.showScreen(Screen.ACTIVATION);
    }
}
