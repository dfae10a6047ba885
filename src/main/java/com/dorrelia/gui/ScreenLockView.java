/*
 * Builds and switches the lock screen inside loginForm, showing either a PIN keypad or a pattern
 * grid according to the global screen lock type. buildViews creates both layouts once and wires
 * their listeners, so it must run before showLockScreen. showLockScreen stores the unlock
 * callback, clears any earlier input and adds one of the two layouts. hideLockScreen empties the
 * form again.
 */
package com.dorrelia.gui;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrelia.api.FirewallManager;
import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.callback.FlagCallback;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.xnmvpntrial.R;

import java.util.Iterator;
import java.util.List;

public final class ScreenLockView {
    private RelativeLayout loginForm;
    /**
     * Package-private so that PinTextWatcher can reach the layout, the input field, the progress
     * images, the activity and the store.
     */
    LinearLayout pinLayout;
    EditText pinInput;
    /**
     * Progress images, passed to showPinProgress together with the number of characters entered.
     */
    List pinButtons;
    private List numberButtons;
    private Button confirmButton;
    private Button clearButton;
    LinearLayout patternLayout;
    LockPatternView patternView;
    /**
     * Static, so the callback from the latest showLockScreen call is shared by every instance.
     */
    static FlagCallback lockTarget;
    private String pendingText;
    MainActivity activity;
    VpnConfigStore apiManager;
    private FirewallManager firewallManager;

    public ScreenLockView(MainActivity activity) {
        this.activity = activity;
        this.apiManager = activity.getVpnManager();
        this.firewallManager = activity.getProfileStore();
    }

    public void buildViews() {
        this.loginForm = this.activity.findViewById(R.id.login_form);
        this.pinLayout = this.activity.createPinItem(this.activity.getLocalizedString(R.string.screenlock_login_pin), "", new PinTextWatcher(this));
        this.pinInput = MainActivity.findEditText(this.pinLayout);
        this.pinButtons = MainActivity.findPinImages(this.pinLayout);
        this.numberButtons = MainActivity.findPinButtons(this.pinLayout);
        this.confirmButton = MainActivity.findCancelButton(this.pinLayout);
        this.clearButton = MainActivity.findDeleteButton(this.pinLayout);
        // Each number key gets its own KeypadButtonListener bound to this view.
        Iterator buttonIterator = this.numberButtons.iterator();

        while(buttonIterator.hasNext()) {
            Button button = (Button)buttonIterator.next();
            button.setOnClickListener(new KeypadButtonListener(this));
        }

        this.confirmButton.setOnClickListener(new LockBackListener(this));
        this.clearButton.setOnClickListener(new DeleteCharListener(this));
        this.patternLayout = this.activity.createPatternItem(this.activity.getLocalizedString(R.string.screenlock_login_pattern), new PatternInputListener(this));
        this.patternView = MainActivity.findPatternView(this.patternLayout);

    }

    public void showLockScreen(FlagCallback lockTarget) {
        ScreenLockView.lockTarget = lockTarget;
        // The form fills the height while locked. hideLockScreen restores WRAP_CONTENT.
        this.loginForm.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.loginForm.requestLayout();
        GlobalSettings glob = this.apiManager.getGlobalProps();
        // Clears the previous attempt. setText("") also runs PinTextWatcher with length zero, and
        // the progress is reset explicitly as well.
        this.patternView.clearPattern();
        this.pinInput.setText("");
        this.activity.showPinProgress(this.pinButtons, 0);
        // Removes whichever layout was shown before, because a view that already has a parent
        // cannot be added to another view group.
        this.loginForm.removeAllViews();
        // Labels are set from localized strings on every show, so a language change made after
        // buildViews is picked up.
        TextView label = MainActivity.findLabel(this.pinLayout);
        label.setText(this.activity.getLocalizedString(R.string.screenlock_login_pin));
        label = MainActivity.findLabel(this.patternLayout);
        label.setText(this.activity.getLocalizedString(R.string.screenlock_login_pattern));
        this.pendingText = "";
        // Any lock type other than PIN shows the pattern grid.
        if (glob.screenLockType == ScreenLockType.PIN) {
            MainActivity.addViewFilled(this.loginForm, this.pinLayout);
            this.pinInput.requestFocus();
        } else {
            MainActivity.addViewFilled(this.loginForm, this.patternLayout);
            this.patternView.requestFocus();
        }

    }

    public void hideLockScreen() {
        // The entered input, the pattern and lockTarget stay as they are until the next
        // showLockScreen resets them.
        this.loginForm.removeAllViews();
        this.loginForm.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.loginForm.requestLayout();
    }
}
