/*
 * Licence check callback that picks a UI-thread runnable by result: the VALID state goes to
 * LicenseValidRunnable and any other state to LicenseInvalidRunnable, both given the same status.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.LicenseCallback;
import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.LicenseStatus;

final class LicenseCheckListener extends LicenseCallback {
    final MainActivity activity;

    LicenseCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLicenseResult(boolean flag, String s, LicenseStatus status) {
        // The flag and string arguments are unused; only status.state decides.
        if(status.state == LicenseState.VALID) {
            this.activity.runOnUiThread(new LicenseValidRunnable(this, status));
        } else {
            activity.runOnUiThread(new LicenseInvalidRunnable(this, status));
        }
    }
}
