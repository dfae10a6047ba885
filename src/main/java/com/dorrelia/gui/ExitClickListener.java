/*
 * Dialog button handler that finishes MainActivity for any button pressed, since the button index
 * i is never checked.
 */
package com.dorrelia.gui;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.activity.finish();
    }
}
