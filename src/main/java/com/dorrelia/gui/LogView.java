/*
 * Shows the active profile's connection log in one text view, or a localized empty-state message
 * when there is no active profile or the log is empty. setupViews must run first, because both
 * update methods write to the view it looks up.
 */
package com.dorrelia.gui;

import android.text.TextUtils;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.xnmvpntrial.R;

public final class LogView {
    private TextView logMessage;
    private MainActivity activity;
    private VpnConfigStore apiManager;
    private FirewallManager firewallManager;

    public LogView(MainActivity activity) {
        this.activity = activity;
        this.apiManager = activity.getVpnManager();
        this.firewallManager = activity.getProfileStore();
    }

    /**
     * Only ever writes the placeholder; when a log exists, the view's current text is left alone,
     * whereas refreshLog writes the log itself.
     */
    public void updateEmptyState() {
        String logString = "";
        if (this.apiManager.getActiveProfile() != null) {
            logString = this.apiManager.getConnStatus().logContent;
        }

        if (TextUtils.isEmpty(logString)) {
            this.logMessage.setText(this.activity.getLocalizedString(R.string.log_empty_content));
        }
    }

    public void setupViews() {
        this.logMessage = this.activity.findViewById(R.id.log_message);
        this.activity.findViewById(R.id.parent_scroll).setOnTouchListener(this.activity.getTouchHandler());
    }

    public void refreshLog() {
        String logString = "";
        if (this.apiManager.getActiveProfile() != null) {
            logString = this.apiManager.getConnStatus().logContent;
        }

        if (!TextUtils.isEmpty(logString)) {
            this.logMessage.setText(logString);
        } else {
            this.logMessage.setText(this.activity.getLocalizedString(R.string.log_empty_content));
        }

    }
}
