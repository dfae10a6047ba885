/*
 * Saves the profile read from the form through vpnManager and, on success, closes the form,
 * returns to the config screen and reloads the profile list. When an existing profile is edited
 * while a connection is up or pending, the tunnel is restarted and a restart notice is shown.
 * Otherwise a saved profile whose alwaysOn is Enable starts a connection. A VpnConfigException
 * instead shows its message in messageDialog.
 */
package com.dorrelia.gui;

import android.view.View;

import com.dorrelia.api.VpnConfigException;
import com.dorrelia.api.model.AlwaysOn;
import com.dorrelia.api.model.ConnectionState;
import com.dorrelia.api.model.ConnectionStatus;
import com.dorrelia.api.model.VpnProperties;
import com.dorrelia.xnmvpntrial.R;

final class ApplyConfigClickListener implements View.OnClickListener {
    final VpnProfileForm owner;

    ApplyConfigClickListener(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        VpnProperties ikeProfile = this.owner.readProfile();
        // If saveProfile throws, the form stays open and the exception message is shown in
        // messageDialog.
        try {
            VpnProperties saved = this.owner.vpnManager.saveProfile(this.owner.activity, ikeProfile);
            this.owner.animateOut();
            this.owner.activity.showScreen(Screen.CONFIG);
            this.owner.activity.getVpnListScreen().refreshAll();
            if (this.owner.isEditing) {
                ConnectionStatus status = this.owner.vpnManager.getConnStatus();
                // Only these three states count as active. For any other state, an edited profile
                // falls through to the same alwaysOn check a new profile gets.
                if (status.state == ConnectionState.CONNECTED || status.state == ConnectionState.CONNECTING || status.state == ConnectionState.WAITING_FOR_NET) {
                    this.owner.settingsStore.disconnect();
                    // The first-connect flag is raised before every connect call in this method.
                    this.owner.vpnManager.setFirstConnect(true);
                    this.owner.settingsStore.connect();
                    RestartOkListener restartOkListener = new RestartOkListener(this);
                    new RestartCancelListener(this);
                    this.owner.messageDialog = new MessageDialog(this.owner.activity, restartOkListener, this.owner.activity.getLocalizedString(R.string.restart_message), this.owner.activity.getTypeface());
                    this.owner.messageDialog.show();
                } else if (saved.alwaysOn == AlwaysOn.Enable) {
                    this.owner.vpnManager.setFirstConnect(true);
                    this.owner.settingsStore.connect();
                }
                this.owner.activity.getVpnListScreen().loadProfiles();
                // Returning here skips the new-profile steps below, so an edited profile never
                // reaches connect a second time.
                return;
            }
            this.owner.activity.getVpnListScreen().loadProfiles();
            if (saved.alwaysOn == AlwaysOn.Enable) {
                this.owner.vpnManager.setFirstConnect(true);
                this.owner.settingsStore.connect();
            }
        } catch (VpnConfigException e) {
            ConfigErrorDismissListener configErrorDismissListener = new ConfigErrorDismissListener(this);
            new ConfigErrorCancelDismissListener(this);
            this.owner.messageDialog = new MessageDialog(this.owner.activity, configErrorDismissListener, e.getMessage(), this.owner.activity.getTypeface());
            this.owner.messageDialog.show();
        }
    }
}
