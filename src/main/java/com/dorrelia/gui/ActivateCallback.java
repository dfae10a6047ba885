/*
 * Reacts to a license check result. When the reported state is VALID, it tells the activity's
 * activateCallback to toggle on. Otherwise it registers an ActivationResultCallback wrapping
 * itself on the activity's vpnManager and then activates with the stored code.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.LicenseCallback;
import com.dorrelia.api.model.LicenseState;
import com.dorrelia.api.model.LicenseStatus;

final class ActivateCallback extends LicenseCallback
{
    final ActivateActivity activity;
    final String code;
    ActivateCallback(ActivateActivity activity,  String code)
    {
        this.activity = activity;
        this.code = code;    
    }

    @Override
    public final void onLicenseResult(boolean success, String message, LicenseStatus status)
    {
        if (status.state == LicenseState.VALID)
        {

            // activateCallback may be unset, in which case a valid license triggers nothing here.
            if (activity.activateCallback != null)
            {
                activity.activateCallback.onToggle(true);
            }
        }
        else
        {
            //license not valid: register the result callback and activate with the code
            activity.vpnManager.setActivationCallback(new ActivationResultCallback(this));

            // The result callback is registered first, so it is already in place when activate
            // runs.
            activity.vpnManager.activate(code);
        }
    }
}
