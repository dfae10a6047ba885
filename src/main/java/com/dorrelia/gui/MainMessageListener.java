package com.dorrelia.gui;

import com.dorrelia.api.callback.StringCallback;

final class MainMessageListener extends StringCallback {
    final MainActivity activity;

    MainMessageListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(String s) {
        // The message text is ignored, and every message refreshes the log view.
        this.activity.logView.refreshLog();
    }
}
