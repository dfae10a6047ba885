/*
 * Robolectric tests of the screen lock through MainActivity's screens: MORE turns the lock on and
 * opens the PIN or pattern screen, where the secret is entered twice, while changing or turning
 * off an existing lock first passes SCREENLOCK_CONFIRM. start() then rebuilds the activity with
 * VpnConfigStore's static instance cleared, so the stored settings decide whether LOGIN asks for
 * the lock. After unlocking, the app goes on to the licence check and ends on ACTIVATION under the
 * server's refusal. The current screen comes from the private currentScreen field by reflection,
 * and input goes to the view each form shows as its first child, with idle() after each step so
 * animations run.
 */
package com.dorrelia.gui;

import static com.dorrelia.gui.BehindLicence.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorrelia.api.VpnConfigStore;
import com.dorrelia.api.model.GlobalSettings;
import com.dorrelia.api.model.ScreenLockType;
import com.dorrelia.gui.widgets.LockPatternView;
import com.dorrelia.xnmvpntrial.R;
import com.dorrelia.xnmvpntrial.TrialMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The screen lock through the activity: set a PIN or pattern on MORE, unlock at start, confirm to change. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    /**
     * Indexed by digit value: '7' - '0' is 7, which gives my_button_pin_7.
     */
    private static final int[] DIGITS = {R.id.my_button_pin_0, R.id.my_button_pin_1, R.id.my_button_pin_2,
            R.id.my_button_pin_3, R.id.my_button_pin_4, R.id.my_button_pin_5, R.id.my_button_pin_6,
            R.id.my_button_pin_7, R.id.my_button_pin_8, R.id.my_button_pin_9};
    @Rule
    public final BehindLicence licence = new BehindLicence();
    /**
     * Kept so a test can pause and resume the activity that start() built.
     */
    private ActivityController<TrialMainActivity> controller;

    /** Starts the locked app; the settings are read again from storage, as after a process start. */
    private MainActivity start() {
        ReflectionHelpers.setStaticField(VpnConfigStore.class, "instance", null);
        // setup() takes the activity through create, start, resume and visible, so its first
        // screen is chosen before idle().
        controller = Robolectric.buildActivity(TrialMainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static Screen screen(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "currentScreen");
    }

    /** Waits for the licence server's refusal, which shows its dialog over ACTIVATION. */
    private static void awaitLicenceCheck(MainActivity activity) throws InterruptedException {
        BehindLicence.awaitLicenceDialog(activity);
        assertEquals(Screen.ACTIVATION, screen(activity));
    }

    /** Taps the digits on the keypad shown in the form, letting each animation run. */
    private static void type(MainActivity activity, int form, String digits) {
        // The form holds the shown keypad as its first child; any character other than 0-9 gives a
        // wrong or out-of-range index below.
        ViewGroup shown = (ViewGroup) ((ViewGroup) activity.findViewById(form)).getChildAt(0);
        for (char c : digits.toCharArray()) {
            shown.findViewById(DIGITS[c - '0']).performClick();
        }
        idle();
    }

    /** Drags over the cells (1-9, row by row) of the pattern view shown in the form. */
    private static void draw(MainActivity activity, int form, String cells) {
        LockPatternView view = ((ViewGroup) activity.findViewById(form)).getChildAt(0).findViewById(R.id.my_item_pattern);
        // The pattern grid is taken as three square cells a side, each min(width, height) / 3
        // wide, centred in the view.
        float size = Math.min(view.getWidth(), view.getHeight()) / 3f;
        // One down time serves the whole gesture; each event is 1 ms later than the one before.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            // For a 300x450 view, size is 100 and the grid starts 75 down, so cell '5' (index 4,
            // column 1, row 1) is touched at x 150, y 225.
            float x = (view.getWidth() - 3 * size) / 2 + (cell % 3 + 0.5f) * size;
            float y = (view.getHeight() - 3 * size) / 2 + (cell / 3 + 0.5f) * size;
            // The first cell starts the gesture and the others are moves; an up at the last cell's
            // point ends it.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length() - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    private static String label(MainActivity activity, int form) {
        return ((android.widget.TextView) ((ViewGroup) activity.findViewById(form)).getChildAt(0)
                .findViewById(R.id.my_item_label)).getText().toString();
    }

    /** Turns the lock on in MORE and opens the PIN or pattern row; without a secret no confirmation is asked. */
    private static void chooseOnMore(MainActivity activity, int row) {
        activity.showScreen(Screen.MORE);
        activity.findViewById(R.id.more_screenlock_state).performClick();
        idle();
        activity.findViewById(row).performClick();
        idle();
    }

    @Test
    public void pinIsSetThenUnlocksAtStart() throws Exception {
        MainActivity activity = licence.startApp();
        chooseOnMore(activity, R.id.more_layout_pin);
        assertEquals(Screen.PIN, screen(activity));
        // The second entry must repeat the first; "1235" does not, so the screen stays on PIN with
        // the error, and the next "1234" still matches the first entry.
        type(activity, R.id.pin_form, "1234");
        type(activity, R.id.pin_form, "1235");
        assertEquals(Screen.PIN, screen(activity));
        assertEquals(activity.getString(R.string.screenlock_select_pin_error), label(activity, R.id.pin_form));
        type(activity, R.id.pin_form, "1234");
        assertEquals(Screen.MORE, screen(activity));

        activity = start();
        assertEquals(Screen.LOGIN, screen(activity));
        // A wrong PIN keeps LOGIN and shows the same error text as a mismatch while setting.
        type(activity, R.id.login_form, "4321");
        assertEquals(Screen.LOGIN, screen(activity));
        assertEquals(activity.getString(R.string.screenlock_select_pin_error), label(activity, R.id.login_form));
        type(activity, R.id.login_form, "1234");
        awaitLicenceCheck(activity);
        // Pausing and resuming after the unlock does not bring LOGIN back.
        controller.pause().resume();
        assertEquals(Screen.ACTIVATION, screen(activity));
    }

    @Test
    public void patternIsSetThenUnlocksAtStart() throws Exception {
        MainActivity activity = licence.startApp();
        chooseOnMore(activity, R.id.more_layout_pattern);
        assertEquals(Screen.PATTERN, screen(activity));
        // Three cells are refused; "1236" is taken as the first drawing, and "1254" fails to
        // repeat it.
        draw(activity, R.id.pattern_form, "123");
        assertEquals(activity.getString(R.string.screenlock_draw_pattern_error), label(activity, R.id.pattern_form));
        draw(activity, R.id.pattern_form, "1236");
        assertEquals(activity.getString(R.string.screenlock_draw_pattern_again), label(activity, R.id.pattern_form));
        draw(activity, R.id.pattern_form, "1254");
        assertEquals(Screen.PATTERN, screen(activity));
        draw(activity, R.id.pattern_form, "1236");
        assertEquals(Screen.MORE, screen(activity));
        // With a pattern stored, choosing PIN asks for the current pattern first.
        activity.findViewById(R.id.more_layout_pin).performClick();
        draw(activity, R.id.screenlock_confirm_form, "1254");
        assertEquals(Screen.SCREENLOCK_CONFIRM, screen(activity));
        draw(activity, R.id.screenlock_confirm_form, "1236");
        assertEquals(Screen.PIN, screen(activity));

        // The PIN screen was left without entering a PIN, so the restart still asks for the
        // pattern "1236".
        activity = start();
        assertEquals(Screen.LOGIN, screen(activity));
        draw(activity, R.id.login_form, "1254");
        assertEquals(Screen.LOGIN, screen(activity));
        draw(activity, R.id.login_form, "1236");
        awaitLicenceCheck(activity);
    }

    @Test
    public void switchingOffWithoutAPinOrPatternIsStored() throws Exception {
        MainActivity activity = licence.startApp();
        activity.showScreen(Screen.MORE);
        activity.findViewById(R.id.more_screenlock_state).performClick();
        // With no PIN or pattern stored, this second click turns the lock off without a
        // confirmation, and the restart reads it as off.
        activity.findViewById(R.id.more_screenlock_state).performClick();
        assertEquals(Screen.MORE, screen(activity));
        activity = start();
        assertEquals(false, activity.getVpnManager().getGlobalProps().screenLockEnabled);
        awaitLicenceCheck(activity);
    }

    @Test
    public void changingOrDisablingAsksForTheCurrentLock() throws Exception {
        MainActivity activity = licence.startApp();
        chooseOnMore(activity, R.id.more_layout_pin);
        type(activity, R.id.pin_form, "2580");
        type(activity, R.id.pin_form, "2580");

        // With a PIN stored, choosing pattern asks for the PIN; "1111" is refused.
        activity.findViewById(R.id.more_layout_pattern).performClick();
        assertEquals(Screen.SCREENLOCK_CONFIRM, screen(activity));
        type(activity, R.id.screenlock_confirm_form, "1111");
        assertEquals(Screen.SCREENLOCK_CONFIRM, screen(activity));
        type(activity, R.id.screenlock_confirm_form, "2580");
        assertEquals(Screen.PATTERN, screen(activity));

        // The pattern is never drawn; turning the lock off now asks for the PIN, and cancel
        // returns to MORE with the lock still on.
        activity.showScreen(Screen.MORE);
        activity.findViewById(R.id.more_screenlock_state).performClick();
        assertEquals(Screen.SCREENLOCK_CONFIRM, screen(activity));
        ((ViewGroup) activity.findViewById(R.id.screenlock_confirm_form)).getChildAt(0)
                .findViewById(R.id.my_button_pin_cancel).performClick();
        assertEquals(Screen.MORE, screen(activity));
        assertTrue(activity.getVpnManager().getGlobalProps().screenLockEnabled);

        // Confirming with the PIN turns the lock off; after a restart the PIN is empty while the
        // type is still PIN.
        activity.findViewById(R.id.more_screenlock_state).performClick();
        type(activity, R.id.screenlock_confirm_form, "2580");
        assertEquals(Screen.MORE, screen(activity));
        activity = start();
        GlobalSettings settings = activity.getVpnManager().getGlobalProps();
        assertEquals(false, settings.screenLockEnabled);
        assertEquals("", settings.screenLockPin);
        assertEquals(ScreenLockType.PIN, settings.screenLockType);
        awaitLicenceCheck(activity);
    }
}
