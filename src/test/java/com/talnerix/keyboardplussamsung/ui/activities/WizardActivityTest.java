/*
 * Drives WizardActivity through its whole setup flow in one test: an exit through the back dialog,
 * then a second run covering the setup notification, the one-time info screen, the help link,
 * enabling the keyboard, picking it, the rate alarm and the theme-manager hand-off. PickerShadow
 * replaces the input-method picker with a static flag. nextStarted consumes one queued started
 * intent per call, so the asserts must follow the order in which the wizard starts activities.
 * settingsChanged stands in for the system settings screens.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.receivers.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;

/** The setup wizard, started as LauncherActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WizardActivityTest.PickerShadow.class)
public class WizardActivityTest {

    /** The input-method manager, which also records that the picker was asked for. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static so the test can read it without a handle on the shadow instance Robolectric
         * creates; the test clears it before the flow starts.
         */
        static boolean pickerShown;

        /**
         * Replaces the real call: no picker dialog appears, only the flag is set.
         */
        @Implementation
        protected void showInputMethodPicker() {
            pickerShown = true;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the component's class name for an explicit intent, otherwise its action (e.g.
     * Settings.ACTION_INPUT_METHOD_SETTINGS), and null once the queue is empty.
     */
    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private ActivityController<WizardActivity> start() {
        // setup() runs create, start, resume and makes the window visible, so whatever the wizard
        // does in those callbacks has happened before this returns.
        return Robolectric.buildActivity(WizardActivity.class, new Intent(app, WizardActivity.class)).setup();
    }

    private void settingsChanged(String name, String value) {
        // as the system's settings provider does: store, then notify the observers
        Settings.Secure.putString(app.getContentResolver(), name, value);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(name), null);
        // Runs the main looper with the clock moved 300 ms on, so observer callbacks and any work
        // posted up to that delay finish before the next assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void setupStepsThenThemeManager() {
        PickerShadow.pickerShown = false;
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // back while setup is not done asks; Exit finishes
        ActivityController<WizardActivity> first = start();
        // Setup is not done yet, so back opens a dialog instead of closing the wizard.
        first.get().onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click, so that isFinishing reflects the Exit choice.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        // Drains every intent the first instance started, so later nextStarted calls see only the
        // second instance's starts.
        first.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        ActivityController<WizardActivity> c = start();
        WizardActivity w = c.get();
        // the setup notification, whose start is the launcher
        assertNotNull(shadowOf(nm).getNotification(784512));
        assertEquals(LauncherActivity.class.getName(), nextStarted());
        // the info screen shows once
        c.windowFocusChanged(true);
        assertEquals(KInfoActivity.class.getName(), nextStarted());
        c.windowFocusChanged(false);
        c.windowFocusChanged(true);
        assertNull(nextStarted());

        Button enable = (Button) w.findViewById(R.id.btnEnable);
        Button setActive = (Button) w.findViewById(R.id.btnSetActiveKeyboard);
        Button themeManager = (Button) w.findViewById(R.id.btnThemeManager);
        // Steps 2 and 3 stay disabled until the keyboard is enabled.
        assertFalse(setActive.isEnabled());
        assertFalse(themeManager.isEnabled());

        // "not working?" opens help
        w.findViewById(R.id.notWorking).performClick();
        assertEquals(KHelpActivity.class.getName(), nextStarted());

        // step 1: the input-method settings; the user enables the keyboard there and the app comes back
        enable.performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, nextStarted());
        // The wizard is stopped while the user is in Settings, so the settings observer must fire
        // while the wizard is stopped.
        c.pause().stop();
        String imeId = new ComponentName(app, KPlusInputMethodService.class).flattenToShortString();
        settingsChanged(Settings.Secure.ENABLED_INPUT_METHODS, imeId);
        assertEquals(LauncherActivity.class.getName(), nextStarted());
        // Coming back refreshes the step states; index 0 of getCompoundDrawables is the left
        // drawable, which marks the step as done.
        c.restart().start().resume();
        assertFalse(enable.isEnabled());
        assertNotNull(enable.getCompoundDrawables()[0]);
        assertTrue(setActive.isEnabled());

        // step 2: the picker; choosing the keyboard there changes the default input method
        setActive.performClick();
        assertTrue(PickerShadow.pickerShown);
        // The picker takes focus, and the default input method changes while the wizard lacks it;
        // only the focus regain that follows completes setup.
        c.windowFocusChanged(false);
        settingsChanged(Settings.Secure.DEFAULT_INPUT_METHOD, imeId);
        c.windowFocusChanged(true);
        assertNull(shadowOf(nm).getNotification(784512));
        assertEquals(View.VISIBLE, w.findViewById(R.id.testEditView).getVisibility());
        assertEquals(View.GONE, setActive.getVisibility());
        // After setup completes, the test field is shown with the soft keyboard up.
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());

        // the rate alarm, two hours on, for the receiver that posts the rate reminder
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Integer minutes from now: a trigger 120 min (7,200,000 ms) ahead reads 120, and 30 s
        // less reads 119, so the range allows for time spent between scheduling and this check.
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 118 && minutes <= 120);
        // The alarm's PendingIntent targets the receiver by its explicit component.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the theme manager button starts ThemeActivity in a new task and closes the wizard
        assertTrue(themeManager.isEnabled());
        themeManager.performClick();
        Intent theme = shadowOf(app).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), theme.getComponent().getClassName());
        // Masks the flags so that other bits, such as FLAG_ACTIVITY_NEW_TASK, do not affect the
        // check.
        assertTrue((theme.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(w.isFinishing());
    }
}
