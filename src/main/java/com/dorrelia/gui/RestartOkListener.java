package com.dorrelia.gui;

import android.view.View;

/**
 * Closes the restart notice held in profileHolder, if there is one.
 */
final class RestartOkListener implements View.OnClickListener {
    final ApplyConfigClickListener owner;

    RestartOkListener(ApplyConfigClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.owner.profileHolder != null) {
            this.owner.owner.profileHolder.dismiss();
        }
    }
}
