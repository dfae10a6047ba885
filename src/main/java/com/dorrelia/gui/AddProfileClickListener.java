/*
 * Handles the add-profile button. Clicks are throttled to one per second through the
 * VpnListScreen's lastUpdate timestamp. While fewer than five profiles exist, a click loads the
 * profile form with null; otherwise it shows an error message dialog with AddDialogDismissListener
 * as its button handler.
 */
package com.dorrelia.gui;

import android.os.SystemClock;
import android.view.View;

import com.dorrelia.xnmvpntrial.R;

/**
 * Add profile click listener
 * 
 */
final class AddProfileClickListener implements android.view.View.OnClickListener {
    final VpnListScreen owner;

    /**
     * Default constructor
     * 
     * @param vpnListScreen
     */
    AddProfileClickListener(VpnListScreen vpnListScreen) {
        owner = vpnListScreen;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        // For clicks at 10 000 ms and 10 600 ms elapsed, the second gives 600, which is below
        // 1000, so it is ignored. lastUpdate is reset even when the error dialog follows.
        if (SystemClock.elapsedRealtime() - owner.lastUpdate >= 1000) {
            owner.lastUpdate = SystemClock.elapsedRealtime();
            // With 4 stored profiles the form opens; with 5 or more the error dialog is shown.
            if (owner.vpnManager.getProfiles().size()<5) {
                owner.activity.getProfileForm().loadProfile(null);
                return;
            }
            else {
                AddDialogDismissListener dismissListener = new AddDialogDismissListener(this);
                new AddDialogCancelListener(this);
                owner.alertDialog = new MessageDialog(owner.activity, dismissListener,
                        owner.activity.getLocalizedString(R.string.error_add), owner.activity.getTypeface());
                owner.alertDialog.show();
            }
        }
    }

}
