package com.dorrelia.gui;

import android.view.View;

final class DeleteCharListener implements View.OnClickListener {
    final ScreenLockView owner;

    DeleteCharListener(ScreenLockView screenLockView) {
        this.owner = screenLockView;
    }

    @Override
    public final void onClick(View view) {
        String s = this.owner.pinInput.getText().toString();
        // Empty input is left alone, because substring(0, -1) would throw.
        if(!s.isEmpty()) {
            this.owner.pinInput.setText(s.substring(0, s.length() - 1));
        }
    }
}
