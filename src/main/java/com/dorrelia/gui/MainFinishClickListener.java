/*
 * Finishes MainActivity when any view this listener is attached to is clicked.
 */
package com.dorrelia.gui;

import android.view.View;

final class MainFinishClickListener implements View.OnClickListener {
    final MainActivity activity;

    MainFinishClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
