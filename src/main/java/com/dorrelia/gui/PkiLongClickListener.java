package com.dorrelia.gui;

import android.view.View;

/**
 * Long-press handler that switches the owning form's activity to the PKI screen and returns true
 * to consume the press.
 */
final class PkiLongClickListener
        implements View.OnLongClickListener {
    final VpnProfileForm owner;
    PkiLongClickListener(VpnProfileForm form) {
        owner = form;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.activity.showScreen(Screen.PKI);
        return true;
    }
}
