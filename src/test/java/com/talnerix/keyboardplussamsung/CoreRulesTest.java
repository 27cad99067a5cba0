/*
 * Checks four rules under Robolectric. An HTTP error status makes HttpApi throw. ModifierKeyState
 * counts a modifier as momentary only while it is held after another key came in. A committed
 * preference change is already read by the shared Configuration when its listeners are called. The
 * gesture detector from KPlusApp's device-specific part reports a shrinking two-finger span as a
 * pinch and a growing one as a separate. The last test builds its touches with scale, which moves
 * two fingers through event.
 */
package com.talnerix.keyboardplussamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.talnerix.keyboardplussamsung.devicespecific.KPlusOnGestureListener;
import com.talnerix.keyboardplussamsung.exceptions.HttpApiError;
import com.talnerix.keyboardplussamsung.http.HttpApi;
import com.talnerix.keyboardplussamsung.utils.ModifierKeyState;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import themesserver.ThemesServer;

/** The rules under the jobs: HTTP errors, modifier keys, settings changes, pinch and separate. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * Robolectric's application context, used for the preference keys and to build the gesture
     * detector.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void httpApiThrowsOnAFailingStatus() throws Exception {
        ThemesServer server = ThemesServer.start(0);
        try {
            // The path is expected to get a 404 answer from the local server.
            new HttpApi("1").executeHttpRequest(new HttpGet(server.baseUrl() + "/no/such/path"));
            fail("a 404 answer must throw");
        } catch (HttpApiError e) {
            // The status code must appear in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        } finally {
            // Stopped in finally, so the server is released even when fail throws an
            // AssertionError, which the catch does not take.
            server.stop();
        }
    }

    @Test
    public void modifierIsMomentaryOnlyWhenAnotherKeyWasPressedWhileHeld() {
        ModifierKeyState shift = new ModifierKeyState();
        // Another key before the press does not count.
        shift.onOtherKeyPressed();
        assertFalse(shift.isMomentary());
        shift.onPress();
        assertFalse(shift.isMomentary());
        // Momentary needs both a press and, while it is held, another key.
        shift.onOtherKeyPressed();
        assertTrue(shift.isMomentary());
        // Release ends the momentary state.
        shift.onRelease();
        assertFalse(shift.isMomentary());
        shift.onPress();
        shift.onOtherKeyPressed();
        // reset clears it while the key is still held.
        shift.reset();
        assertFalse(shift.isMomentary());
    }

    @Test
    public void aSettingChangeIsReadAgainAndPassedToTheListeners() {
        Configuration config = KPlusApp.getConfig();
        // Before any change, auto space is on and the multi-tap timeout is 700 ms.
        assertTrue(config.getAutoSpace());
        assertEquals(700, config.getMultiTapTimeout());
        final List<String> heard = new ArrayList<String>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                // Reads the config inside the callback, so the recorded value shows whether it was
                // already updated.
                heard.add(key + "=" + KPlusApp.getConfig().getAutoSpace());
            }
        };
        config.addChangedListener(listener);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The assertions right after commit expect the change to reach the config at once.
        sp.edit().putBoolean(app.getString(R.string.settings_key_auto_space), false)
                .putString(app.getString(R.string.settings_key_pinch_gesture_action), "-112").commit();
        assertFalse(config.getAutoSpace());
        assertEquals(-112, config.getGesturePinchKeyCode());
        assertTrue(heard.toString(), heard.contains("auto_space=false"));
        config.removeChangedListener(listener);
        heard.clear();
        sp.edit().putBoolean(app.getString(R.string.settings_key_auto_space), true).commit();
        assertTrue(config.getAutoSpace());
        // Once removed, the listener hears nothing.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void twoFingerScaleReportsPinchWhenShrunkAndSeparateWhenGrown() {
        final List<String> heard = new ArrayList<String>();
        KPlusOnGestureListener listener = new KPlusOnGestureListener() {
            public boolean onPinch(float scaleFactor) { heard.add("pinch " + (scaleFactor < 1)); return true; }
            public boolean onSeparate(float scaleFactor) { heard.add("separate " + (scaleFactor > 1)); return true; }
            public boolean onDown(MotionEvent e) { return true; }
            public void onShowPress(MotionEvent e) { }
            public boolean onSingleTapUp(MotionEvent e) { return false; }
            public boolean onScroll(MotionEvent a, MotionEvent b, float x, float y) { return false; }
            public void onLongPress(MotionEvent e) { }
            public boolean onFling(MotionEvent a, MotionEvent b, float x, float y) { return false; }
        };
        android.view.GestureDetector detector = KPlusApp.getDeviceSpecific().createGestureDetector(app, listener);
        // A span shrinking from 400 to 100 pixels gives a scale factor below 1, a pinch; the next
        // call grows it back, a separate.
        scale(detector, 400, 100);
        scale(detector, 100, 400);
        // Exactly one callback for each gesture, in this order.
        assertEquals("[pinch true, separate true]", heard.toString());
    }

    // Two fingers, centred on x=500, move from a span of `from` to `to` pixels and lift.
    private static void scale(android.view.GestureDetector detector, int from, int to) {
        long t = SystemClock.uptimeMillis();
        detector.onTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, from));
        // The pointer-index bits name pointer 1, so this is the second finger going down.
        detector.onTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
        for (int step = 1; step <= 10; step++) {
            // The span is stepped in integer pixels. From 400 to 100, step 1 gives 400 + (-300) *
            // 1 / 10 = 370, and step 10 lands on 100.
            detector.onTouchEvent(event(t + 10 * step, MotionEvent.ACTION_MOVE, 2, from + (to - from) * step / 10));
        }
        // The second finger lifts, and the event still carries both pointers.
        detector.onTouchEvent(event(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        detector.onTouchEvent(event(t + 130, MotionEvent.ACTION_UP, 1, to));
    }

    /**
     * Pointer 0 sits at 500 - span/2 and pointer 1 at 500 + span/2, both at y = 300. Their gap
     * equals span: span 400 puts them at 300 and 700.
     */
    private static MotionEvent event(long t, int action, int pointers, int span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 500 + (i == 0 ? -span / 2f : span / 2f);
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(t, t, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
