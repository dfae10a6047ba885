/*
 * Click handler that asks the owning profile form's activity to switch to the CONFIG screen on
 * every click.
 */
package com.dorrelia.gui;

import android.view.View;

final class  ConfigClickListener
        implements View.OnClickListener {
    final VpnProfileForm owner;
    ConfigClickListener(VpnProfileForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        owner.activity.showScreen(com.dorrelia.gui.Screen.CONFIG);
    }
}
