/*
 * UI-thread follow-up to a VALID result from LicenseCheckListener: logs the remaining trial days
 * for TRIAL or a thank-you line for PREMIUM, then has appfwScreen refresh its texts.
 */
package com.dorrelia.gui;

import android.util.Log;

import com.dorrelia.api.model.LicenseStatus;
import com.dorrelia.api.model.LicenseType;

final class LicenseValidRunnable implements Runnable {
    final LicenseCheckListener outer;
    final LicenseStatus license;

    LicenseValidRunnable(LicenseCheckListener listener, LicenseStatus status) {
        this.outer = listener;
        this.license = status;
    }

    @Override
    public final void run() {
        if(license.type == LicenseType.TRIAL) {
            // daysLeft is logged as it is, so a value of 5 gives "You remain 5 trial days left".
            Log.i("xnvpn", (new StringBuilder()).append("Check License Information OK. You remain ").append(license.daysLeft).append(" trial days left").toString());
        } else if(license.type == LicenseType.PREMIUM) {
            Log.i("xnvpn", "Application licensed(Premium). Thank you");
        }
        // No refresh happens when appfwScreen is null, and other licence types skip the logging.
        if(outer.activity.appfwScreen != null) {
            outer.activity.appfwScreen.updateTexts();
        }
    }
}
