/*
 * Licence callback that hands each result to LicenseStateRunnable on MainActivity's UI thread; the
 * flag and string arguments are ignored, and status is passed on unchanged.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.LicenseCallback;
import com.dorrelia.api.model.LicenseStatus;

final class MainLicenseCheckListener extends LicenseCallback {
    final MainActivity activity;

    MainLicenseCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLicenseResult(boolean flag, String s, LicenseStatus status) {
        this.activity.runOnUiThread(new LicenseStateRunnable(this, status));
    }
}
