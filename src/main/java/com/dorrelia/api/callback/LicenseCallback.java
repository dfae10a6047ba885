/*
 * Abstract listener that receives a boolean, a message and a LicenseStatus together.
 */
package com.dorrelia.api.callback;

import com.dorrelia.api.model.LicenseStatus;

public abstract class LicenseCallback {
    public abstract void onLicenseResult(boolean code, String msg, LicenseStatus status);
}
