/*
 * Connection state callback for MainActivity: every state change queues a profile list refresh on
 * the UI thread, and an ERROR state with a non-empty message also shows that message in an error
 * dialog.
 */
package com.dorrelia.gui;

import com.dorrelia.api.callback.StateCallback;
import com.dorrelia.api.model.ConnectionState;

final class ErrorDisplayListener extends StateCallback {
    final MainActivity activity;

    ErrorDisplayListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChange(ConnectionState state, String message) {
        activity.runOnUiThread(new ProfileListRefreshRunnable(this));
        // A null or empty message shows no dialog, even in the ERROR state.
        if((state == ConnectionState.ERROR) && (message != null) && (message.isEmpty() == false)) {
            activity.showErrorDialog(message);
        }
        return;
    }
}
