package com.talnerix.keyboardplussamsung;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.talnerix.keyboardplussamsung.keyboards.Keyboard;
import com.talnerix.keyboardplussamsung.keyboards.views.KPlusView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Does the input-method manager's part for keyboard tests: binds KPlusInputMethodService to a
 * focused text field, shows its keyboard view, and touches keys of the current keyboard.
 */
public final class ImeTestSupport {
    public final Activity activity;
    public final EditText field;
    public final KPlusInputMethodService ime;
    public final EditorInfo editorInfo = new EditorInfo();
    public KPlusView view;

    private ImeTestSupport(int inputType) {
        // The framework's static VelocityTracker pool outlives a test, and Robolectric's tracker keeps
        // its old moves through clear(), which can give the view's gesture detector a wrong fling
        // velocity: taking both pooled trackers out makes it get new ones.
        VelocityTracker.obtain();
        VelocityTracker.obtain();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(inputType);
        activity.setContentView(field);
        field.requestFocus();
        editorInfo.packageName = activity.getPackageName();
        ((ShadowViewRootImpl) Shadow.extract(field.getViewRootImpl())).callWindowFocusChanged(true);
        ime = Robolectric.buildService(KPlusInputMethodService.class).create().get();
        ime.onCreateInputMethodInterface().startInput(field.onCreateInputConnection(editorInfo), editorInfo);
        view = (KPlusView) ime.onCreateInputView();
        ime.setInputView(view);
        ime.onStartInputView(editorInfo, false);
        layout();
    }

    /** A field of the given InputType, bound to the keyboard, whose view is shown. */
    public static ImeTestSupport bind(int inputType) {
        return new ImeTestSupport(inputType);
    }

    /** Measures and lays out the current keyboard view at the display width. */
    public void layout() {
        view = KPlusInputMethodService.mInputView;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }

    /** The first key of the shown keyboard whose first code is the given one. */
    public Keyboard.Key key(int code) {
        for (android.inputmethodservice.Keyboard.Key k : view.getKeyboard().getKeys()) {
            if (k.codes.length > 0 && k.codes[0] == code) return (Keyboard.Key) k;
        }
        throw new AssertionError("no key " + code + " on " + view.getKeyboard().getKeyboardName());
    }

    /** Touches the key with the given code: down, then up after the given time. */
    public void press(int code, long heldMillis) {
        Keyboard.Key k = key(code);
        float x = k.x + k.width / 2f + view.getPaddingLeft();
        float y = k.y + k.height / 2f + view.getPaddingTop();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(heldMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A short touch on each key, in order. */
    public void tap(int... codes) {
        for (int code : codes) press(code, 20);
    }

    /** Types the characters of the text by touching their keys. */
    public void type(String text) {
        for (char c : text.toCharArray()) tap(c);
    }

    public String text() {
        return field.getText().toString();
    }
}
