/*
 * Robolectric tests that drive the app through system entry points (the bound input method,
 * launcher starts, secure settings, preference writes, push broadcasts, alarms and package
 * broadcasts). They check only visible results: committed text, started activities and services,
 * component state, stored preferences and posted notifications. The helpers launch, push and
 * posted each turn a start, a push or a notification count into one call. After each broadcast or
 * alarm the main looper is idled, so queued receivers and handlers run before the asserts.
 */
package com.talnerix.keyboardplussamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;

import com.talnerix.keyboardplussamsung.keyboards.views.KPlusView;
import com.talnerix.keyboardplussamsung.ui.activities.LauncherActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.ui.activities.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import themesserver.ThemesServer;

/** The jobs that rest on the core classes: system paste, launch, the launcher icon, push, the rate reminder, add-ons. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The short flattened form is what most tests write into the secure settings. The launcher
     * test writes the default in the long form, so the checks under test must accept both.
     */
    private final String imeId = new ComponentName(app, KPlusInputMethodService.class).flattenToShortString();

    @Test
    public void clipKeyPastesTheSystemClipboard() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        s.type("a");
        s.tap(-303);
        // The second tap comes only after a fresh layout, so it lands on the keyboard as it stands
        // after the first tap.
        s.layout();
        s.tap(-12);
        assertEquals("apasted", s.text());
    }

    @Test
    public void launcherSendsToWizardUntilEnabledAndDefault() {
        // Nothing is enabled yet, so the launcher starts the wizard.
        assertEquals(WizardActivity.class.getName(), launch());
        // Another method comes first, and this one carries a subtype suffix, so the match must
        // split at ':' and ';'. Enabled but not default still leads to the wizard.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS,
                "com.other/.Ime:" + imeId + ";1234");
        assertEquals(WizardActivity.class.getName(), launch());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(app, KPlusInputMethodService.class).flattenToString());
        // Only with both enabled and default does the launcher go to the theme manager.
        assertEquals(ThemeActivity.class.getName(), launch());
    }

    private String launch() {
        // Each call runs a full start and consumes one entry of the started-activities queue. If
        // nothing was started, the lookup throws and the test fails.
        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class)).setup();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showSettingsAppTogglesTheLauncherActivity() {
        PackageManager pm = app.getPackageManager();
        ComponentName launcher = new ComponentName(app, LauncherActivity.class);
        String key = app.getString(R.string.settings_key_show_settings_app);
        // commit writes synchronously, and the preference write alone must flip the component:
        // false disables the launcher, true enables it.
        sp.edit().putBoolean(key, false).commit();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(launcher));
        sp.edit().putBoolean(key, true).commit();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(launcher));
    }

    @Test
    public void pushTokensAndMessages() throws Exception {
        // Port 0 takes a free port. Its URL goes into kplus.api.url before any push, so token
        // posts reach this server.
        ThemesServer server = ThemesServer.start(0);
        System.setProperty("kplus.api.url", server.baseUrl());
        // AsyncTasks run inline, so a token post finishes inside push().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-1"));
            assertEquals("tok-1", sp.getString(GCMIntentService.PROPERTY_REG_ID, ""));
            push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok-2"));
            assertEquals("tok-2", sp.getString(GCMIntentService.PROPERTY_REG_ID, ""));
            // A second token replaces the first in preferences. The second log entry under that
            // tag reports the update.
            assertEquals("updating token", ShadowLog.getLogsForTag("KEY_TOKEN_POST").get(1).msg);
        } finally {
            server.stop();
            System.clearProperty("kplus.api.url");
        }
        // This static can survive from an earlier test, so it is cleared before type 1 must set
        // it.
        KPlusApp.newThemes = false;
        push(message(1));
        assertTrue(KPlusApp.newThemes);
        push(message(2));
        push(message(3));
        // After types 2 and 3, the first activity started is the theme manager, and two
        // notifications carry one of their message texts.
        assertEquals(ThemeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, posted("news 2") + posted("news 3"));
    }

    private Intent message(int type) {
        // For type 3 the extra reads {"notif_type":3,"notif_message":"news 3","notif_title":"t"}.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message",
                "{\"notif_type\":" + type + ",\"notif_message\":\"news " + type + "\",\"notif_title\":\"t\"}");
    }

    // The broadcast as GCM sends it; the started service does its work as IntentService does.
    private void push(Intent intent) {
        // The broadcast carries the package name as its category, as GCM broadcasts do.
        app.sendBroadcast(intent.addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have started GCMIntentService; if it started nothing, the next line
        // throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(app.getPackageName() + ".GCMIntentService", started.getComponent().getClassName());
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        // The service's worker isn't run here, so onHandleIntent is called directly with the same
        // intent. The looper then idles for anything it posted to the main thread.
        service.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int posted(String text) {
        int n = 0;
        for (Notification note : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so such notifications never match a
            // real message.
            if (text.equals(String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)))) n++;
        }
        return n;
    }

    @Test
    public void rateReminderFromTheWizardAlarm() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, imeId);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // The wizard's button is pressed while the keyboard is only enabled. The default is then
        // written during the lost focus, and focus returns. The next scheduled alarm is taken as
        // the rate reminder.
        wizard.findViewById(R.id.btnSetActiveKeyboard).performClick();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imeId);
        wizard.onWindowFocusChanged(false); // the picker's own focus change
        wizard.onWindowFocusChanged(true);
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // With no active network, the alarm posts nothing and leaves show_notif true, deferring
        // the reminder.
        shadowOf(cm).setActiveNetworkInfo(null);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted("Please rate Keyboard Plus"));
        assertTrue(sp.getBoolean("show_notif", false));
        // Two connectivity broadcasts post the deferred reminder once. The count stays 1 on the
        // repeat, so one connection posts it once only.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, posted("Please rate Keyboard Plus"));
        }

        // With a network, the alarm posts straight away, giving the second notification, and
        // show_notif ends false.
        shadowOf(cm).setActiveNetworkInfo(connected);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posted("Please rate Keyboard Plus"));
        assertFalse(sp.getBoolean("show_notif", false));
    }

    @Test
    public void aPackageChangeRebuildsTheKeyboardView() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        KPlusView before = s.view;
        // A package-added broadcast must replace the keyboard view by the next layout, and the new
        // view must still take typing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.theme")));
        shadowOf(Looper.getMainLooper()).idle();
        s.layout();
        assertNotSame(before, s.view);
        s.type("ok");
        assertEquals("ok", s.text());
    }
}
