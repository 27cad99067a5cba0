package com.talnerix.keyboardplussamsung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyboard jobs typed through the keyboard view: touches on its keys, swipes and pinches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so that arrow keys move the cursor
public class KeyboardViewJobsTest {

    @Test
    public void typingShiftCapsAndCtrl() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        s.type("hi");
        s.tap('.');
        s.type("you ");
        s.tap(-1);
        s.type("ok");
        s.tap(-1, -1);
        s.type("no");
        s.tap(-1);
        s.type("w");
        assertEquals("Hi. You OkNOw", s.text());
        s.key('z').codes = new int[]{'z', 'y'}; // a multi-tap key: tapped again in time, its next code
        s.tap('z', 'z');
        assertEquals("Hi. You OkNOwy", s.text());
        // the cursor put at a sentence start by a touch on the field: shift follows a moment later
        s.field.setSelection(0);
        s.ime.onUpdateSelection(14, 14, 0, 0, -1, -1);
        assertFalse(s.view.isShifted());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(s.view.isShifted());
        s.field.setSelection(14);

        prefs("auto_caps", false, "auto_space", false, "pinch_gesture_action", "-11");
        s.type(". a");
        assertTrue(s.text().endsWith(". a"));
        pinch(s, true);
        s.type("c");
        assertTrue(s.text().endsWith(". a\u0003"));
    }

    @Test
    public void editingKeys() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        s.type("hello world again");
        s.tap(-5);
        assertEquals("hello world agai", s.text());
        s.press(-5, 700);
        String held = s.text();
        assertTrue(held, held.length() <= 12 && held.startsWith("hello"));
        s.type(" gone");
        prefs("use_backword", true, "separate_gesture_action", "-13");
        s.tap(-1, -5);
        assertEquals(held, s.text());
        pinch(s, false);
        assertEquals("", s.text());
    }

    @Test
    public void punctuationSpacingEnter() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        s.type("a,b ");
        s.tap(-301);
        s.layout();
        s.type("1,5");
        assertEquals("a, b 1,5", s.text());
        s.tap(-99);
        s.layout();
        s.type("  ");
        assertEquals("a, b 1,5. ", s.text());
        // the space after a letter stays before punctuation
        s.type("x ,y");
        assertEquals("a, b 1,5. X , y", s.text());
        s.tap(10);
        s.type("z");
        assertEquals("a, b 1,5. X , y\nz", s.text());
    }

    @Test
    public void arrowsSelectionClipboard() {
        KPlusInputMethodService.sSelectionMode = false;
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        s.type("abc def");
        s.tap(-303);
        s.layout();
        assertEquals(2, KPlusInputMethodService.sArrowsState);
        s.tap(-20);
        assertEquals(6, s.field.getSelectionStart());
        s.tap(-24);
        assertEquals(0, s.field.getSelectionStart());
        s.tap(-25, -21);
        assertEquals(7, s.field.getSelectionEnd());
        s.press(-20, 1100);
        assertEquals(3, s.field.getSelectionStart());

        s.tap(-31, -20, -20);
        assertEquals("bc", selected(s));
        s.tap(-26, -31, -25, -28);
        assertEquals("abc defbc", s.text());
        s.tap(-29);
        assertEquals("abc defbc", selected(s));
        s.tap(-27);
        assertEquals("", s.text());
        s.tap(-28);
        assertEquals("abc defbc", s.text());

        // the arrows keyboard opened over a selection: it is the anchor that arrows extend from
        s.field.setSelection(4, 7);
        s.tap(-303);
        s.layout();
        s.tap(-303);
        s.layout();
        assertTrue(KPlusInputMethodService.sSelectionMode);
        s.tap(-21);
        assertEquals("defb", selected(s));
        // in an editor that gives no extracted text, an arrow leaves selection mode
        s.ime.onCreateInputMethodInterface().startInput(new InputConnectionWrapper(
                s.field.onCreateInputConnection(s.editorInfo), false) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                return null;
            }
        }, s.editorInfo);
        s.tap(-20);
        assertFalse(KPlusInputMethodService.sSelectionMode);
        KPlusInputMethodService.sSelectionMode = false;
    }

    @Test
    public void emojiPopup() throws Exception {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        s.type("hi ");
        s.tap(-302);
        PopupWindow popup = (PopupWindow) field(s.ime, "mEmojiPopup");
        assertTrue(popup.isShowing());
        View emoji = popup.getContentView().findViewById(R.id.emoji_view);
        ((android.widget.GridView) ((android.view.ViewGroup) emoji).getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals("hi \uD83D\uDE00 ", s.text());
        ((android.view.ViewGroup) emoji).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("hi \uD83D\uDE00", s.text());
        s.tap(-302);
        assertFalse(popup.isShowing());
    }

    @Test
    public void quickSettingsFollowed() throws Exception {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        prefs("show_hint_text", false);
        int height = s.key('q').height;
        float size = draw(s).sizeOf("q");
        s.tap(-304);
        PopupWindow popup = (PopupWindow) field(s.ime, "mQuickSettingsPopup");
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            content.findViewById(id).performClick();
        }
        SharedPreferences sp = sp();
        assertTrue(sp.getBoolean("use_big_text_size", false) && sp.getBoolean("show_hint_text", false)
                && sp.getBoolean("sound_on", false) && sp.getBoolean("vibrate_on", false));
        Drawn drawn = draw(s);
        assertTrue(drawn.sizeOf("q") > size);
        assertTrue(drawn.texts.contains("1"));
        s.tap('a');
        assertEquals(17, shadowOf((android.os.Vibrator) s.ime.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());

        content.findViewById(R.id.btnBig).performClick();
        s.layout();
        assertEquals(2, sp.getInt("zoom_factor_keys", 1));
        assertTrue(s.key('q').height > height);
    }

    @Test
    public void lookTopRowAndClose() throws Exception {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        Drawn drawn = draw(s);
        assertTrue(drawn.texts.contains("Done") && drawn.texts.contains("Themes") && drawn.texts.contains("q"));
        Keyboard.Key space = s.key(' ');
        assertEquals(space.x + space.width / 2, KPlusApp.keySpace.getBounds().centerX());
        assertEquals(KeyboardThemeFactory.applyCurrentKeyboardTheme(s.ime).getKeyTextColor(), drawn.colorOf("q"));
        assertEquals(0, drawn.bars);

        prefs("rainbow", true);
        Keyboard.Key q = s.key('q');
        long t = android.os.SystemClock.uptimeMillis();
        s.view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{q.x + 5}, q.y + 5));
        ShadowLooper.idleMainLooper();
        List<TextView> preview = shownTexts("q");
        assertEquals(1, preview.size());
        assertEquals(android.graphics.Color.parseColor(KPlusApp.colorList.get(0)),
                ((android.graphics.drawable.GradientDrawable) preview.get(0).getBackground()).getColor().getDefaultColor());
        s.view.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_UP, new float[]{q.x + 5}, q.y + 5));
        ShadowLooper.idleMainLooper();
        assertFalse(preview.get(0).isAttachedToWindow());

        s.tap(-304);
        assertEquals(1, draw(s).bars);
        s.tap(-305);
        assertFalse(((PopupWindow) field(s.ime, "mQuickSettingsPopup")).isShowing());
        assertEquals(0, KPlusInputMethodService.sQuickState);

        s.tap(-300);
        assertEquals(ThemeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gestures() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        s.type("one two");
        swipe(s, 'k', -0.4f);
        assertEquals("one", s.text());
        int topRow = s.view.getKeyboard().getTopRowHeight();
        assertTrue(topRow > 0);
        swipe(s, ' ', -0.4f);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        s.layout();
        assertEquals(0, s.view.getKeyboard().getTopRowHeight());
        swipe(s, ' ', 0.4f);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        s.layout();
        assertEquals(topRow, s.view.getKeyboard().getTopRowHeight());
        assertEquals("one", s.text());
    }

    @Test
    public void soundAndVibration() throws Exception {
        prefs("sound_on", true, "vibrate_on", true, "custom_vibrate_duration", 40, "custom_sound_id", "raw/pop.mp3");
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
        s.tap('a');
        assertEquals(40, shadowOf((android.os.Vibrator) s.ime.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
        android.media.MediaPlayer player = (android.media.MediaPlayer) field(s.ime, "player");
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        prefs("custom_sound_id", "1");
        player.reset();
        s.tap('b');
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(sp().contains("interval_timestamp"));
        prefs("custom_sound_id", "0");
        player.reset();
        s.tap('c');
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void tutorialPopups() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        KPlusInputMethodService.keyCountSwipe = 250;
        s.tap('a', 'b');
        assertEquals(1, shownTexts(str(R.string.view_swipe_qwerty_hint)).size());
        assertTrue(sp().getBoolean("first_tutorial_seen", false));
        KPlusInputMethodService.keyCountSwipe = 500;
        s.tap('c', 'd');
        List<TextView> tabs = shownTexts(str(R.string.view_swipe_tab_hint));
        assertEquals(1, tabs.size());
        View hint = (View) tabs.get(0).getParent();
        fling(hint, -200);
        assertFalse(sp().getBoolean("draw_top_ext_keyboard", true));
        fling(hint, 200);
        assertTrue(sp().getBoolean("draw_top_ext_keyboard", false));
        assertFalse(hint.isAttachedToWindow());
        KPlusInputMethodService.keyCountSwipe = 0;
    }

    @Test
    public void hardwareKeysBackTabEscape() throws Exception {
        prefs("use_volume_key_for_left_right", true, "separate_gesture_action", "-11", "pinch_gesture_action", "27");
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        // the system's part: the keyboard window is shown
        java.lang.reflect.Field shown = android.inputmethodservice.InputMethodService.class.getDeclaredField("mDecorViewVisible");
        shown.setAccessible(true);
        shown.set(s.ime, true);
        s.type("abc");
        android.view.KeyEvent up = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(s.ime.onKeyDown(up.getKeyCode(), up));
        ShadowLooper.idleMainLooper();
        assertEquals(2, s.field.getSelectionStart());

        s.tap(-304);
        PopupWindow popup = (PopupWindow) field(s.ime, "mQuickSettingsPopup");
        android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        s.ime.onKeyDown(back.getKeyCode(), back);
        s.ime.onKeyUp(back.getKeyCode(), new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_UP,
                back.getKeyCode(), 0, 0, -1, 0, android.view.KeyEvent.FLAG_TRACKING));
        assertFalse(popup.isShowing());

        s.editorInfo.packageName = s.activity.getPackageName(); // set by the input-method manager
        final List<Integer> keys = new ArrayList<>();
        s.field.setOnKeyListener((v, code, e) -> keys.add(code) && false);
        pinch(s, false);
        s.tap('i');
        pinch(s, true);
        ShadowLooper.idleMainLooper();
        assertTrue(keys.toString(), keys.contains(android.view.KeyEvent.KEYCODE_TAB) && keys.contains(android.view.KeyEvent.KEYCODE_ESCAPE));
        assertEquals("abc", s.text());
    }

    // ---------------------------------------------------------------- helpers

    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void prefs(Object... keyValues) {
        SharedPreferences.Editor e = sp().edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Boolean) e.putBoolean((String) keyValues[i], (Boolean) v);
            else if (v instanceof Integer) e.putInt((String) keyValues[i], (Integer) v);
            else e.putString((String) keyValues[i], (String) v);
        }
        e.commit();
        ShadowLooper.idleMainLooper();
    }

    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static String selected(ImeTestSupport s) {
        return s.text().substring(s.field.getSelectionStart(), s.field.getSelectionEnd());
    }

    /** What the view draws: its texts with their size and colour, and the on-state bars. */
    static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Float> sizes = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        int bars;

        Drawn() {
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            sizes.add(paint.getTextSize());
            colors.add(paint.getColor());
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            bars++;
        }

        float sizeOf(String text) {
            return sizes.get(texts.indexOf(text));
        }

        int colorOf(String text) {
            return colors.get(texts.indexOf(text));
        }
    }

    private static Drawn draw(ImeTestSupport s) {
        Drawn canvas = new Drawn();
        s.view.draw(canvas);
        return canvas;
    }

    private static MotionEvent event(long down, long t, int action, float[] xs, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(down, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A fast one-finger swipe from the key's centre, by the given part of the view's width. */
    private static void swipe(ImeTestSupport s, int code, float part) {
        Keyboard.Key k = s.key(code);
        float x = k.x + k.width / 2f;
        float y = k.y + k.height / 2f;
        float dx = part * s.view.getWidth();
        long t = android.os.SystemClock.uptimeMillis();
        s.view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{x}, y));
        for (int i = 1; i <= 5; i++) {
            s.view.dispatchTouchEvent(event(t, t + 10 * i, MotionEvent.ACTION_MOVE, new float[]{x + dx * i / 5}, y));
        }
        s.view.dispatchTouchEvent(event(t, t + 60, MotionEvent.ACTION_UP, new float[]{x + dx}, y));
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers on the middle row that close in (pinch) or move apart (separate). */
    private static void pinch(ImeTestSupport s, boolean closeIn) {
        float w = s.view.getWidth();
        float y = s.key('a').y + 5;
        float[] far = {w * 0.03f, w * 0.97f};
        float[] near = {w * 0.2f, w * 0.8f};
        float[] from = closeIn ? far : near;
        float[] to = closeIn ? near : far;
        long t = android.os.SystemClock.uptimeMillis();
        s.view.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{from[0]}, y));
        s.view.dispatchTouchEvent(event(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, y));
        for (int i = 1; i <= 5; i++) {
            float[] xs = {from[0] + (to[0] - from[0]) * i / 5, from[1] + (to[1] - from[1]) * i / 5};
            s.view.dispatchTouchEvent(event(t, t + 5 + 20 * i, MotionEvent.ACTION_MOVE, xs, y));
        }
        s.view.dispatchTouchEvent(event(t, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, y));
        s.view.dispatchTouchEvent(event(t, t + 125, MotionEvent.ACTION_UP, new float[]{to[0]}, y));
        ShadowLooper.idleMainLooper();
    }

    /** A fast horizontal fling across a popup's view. */
    private static void fling(View v, float dx) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = 250;
        v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, new float[]{x}, 50));
        v.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, new float[]{x + dx / 2}, 50));
        v.dispatchTouchEvent(event(t, t + 40, MotionEvent.ACTION_UP, new float[]{x + dx}, 50));
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts showing the given words in the shown windows (pop-ups included). */
    private static List<TextView> shownTexts(String text) {
        List<TextView> found = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            collect(wm.getRootView(name), text, found);
        }
        return found;
    }

    private static void collect(View v, String text, List<TextView> found) {
        if (v instanceof TextView && v.isAttachedToWindow() && text.contentEquals(((TextView) v).getText())) found.add((TextView) v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), text, found);
        }
    }

    private static String str(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }
}
