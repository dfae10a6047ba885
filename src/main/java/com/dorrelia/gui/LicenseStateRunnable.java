/*
 * Handles every licence result from MainLicenseCheckListener on the UI thread. A VALID state logs
 * the trial days or the premium status and refreshes appfwScreen's texts when that screen exists.
 * Any other state puts a note on verifyDialog, shows it and switches to the ACTIVATION screen.
 */
package com.dorrelia.gui;

import android.util.Log;

import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.api.model.LicenseType;

final class LicenseStateRunnable implements Runnable {
    final MainLicenseCheckListener outer;
    final LicenseStatus license;

    LicenseStateRunnable(MainLicenseCheckListener listener, LicenseStatus status) {
        this.outer = listener;
        this.license = status;
    }

    @Override
    public final void run() {
        if(license.state == LicenseState.VALID) {
            // Other licence types log nothing but still refresh appfwScreen.
            if(license.type == LicenseType.TRIAL) {
                Log.i("xnvpn", (new StringBuilder()).append("Check License Information OK. You remain ").append(license.daysLeft).append(" trial days left").toString());
            } else if(license.type == LicenseType.PREMIUM) {
                Log.i("xnvpn", "Application licensed(Premium). Thank you");
            }
            // When appfwScreen is null, only the log line is written.
            if(outer.activity.appfwScreen != null) {
                outer.activity.appfwScreen.updateTexts();
            }
        } else {
            // EXPIRED gets its own branch only to log it and, for non-main packages, to say
            // "expired" instead of "invalid"; the main-package text matches the generic invalid
            // message.
            if(license.state == LicenseState.EXPIRED) {
                Log.i("xnvpn", "Got Expired License State");
                String s = "Your License Key invalid. Please enter your License key or Purchase on Market";
                if(SystemUidNames.isNotMainPackage(outer.activity.appContext)) {
                    s = "Trial License Key expired. Please enter your License key or Purchase on Market";
                }
                outer.activity.verifyDialog.setNote(s);
                outer.activity.verifyDialog.show();
                outer.activity.showScreen(Screen.ACTIVATION);
                // The return keeps the generic branch below from setting the note and showing the
                // dialog a second time.
                return;
            }
            // Every state other than VALID and EXPIRED reaches this point, and its enum name is
            // logged.
            Log.i("xnvpn", (new StringBuilder()).append("Got Invalid License State:").append(license.state.name()).toString());
            String s = "Your License Key invalid. Please enter your License key or Purchase on Market";
            if(SystemUidNames.isNotMainPackage(outer.activity.appContext)) {
                s = "Trial License Key invalid. Please enter your License key or Purchase on Market";
            }
            outer.activity.verifyDialog.setNote(s);
            outer.activity.verifyDialog.show();
            outer.activity.showScreen(Screen.ACTIVATION);
        }
    }
}
