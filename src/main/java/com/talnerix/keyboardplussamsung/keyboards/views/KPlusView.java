/*
 * Draws the keys of the current KPlusKeyboard with the theme's paints and the drawables held in
 * KPlusApp, and turns touches into key presses and gestures for its OnKeyboardActionListener. Look
 * settings are read from the default shared preferences, and the view redraws when they change.
 * Each finger that lands on a key is tracked in mPointers as a PointerKey until its up. The
 * gesture detector sees every event first, so a swipe or pinch can abort the held keys before
 * their up would type them. setKeyboard must supply a keyboard and setOnKeyboardActionListener a
 * listener before touches are handled, and onViewNotRequired detaches both.
 */
package com.talnerix.keyboardplussamsung.keyboards.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.devicespecific.KPlusOnGestureListener;
import com.talnerix.keyboardplussamsung.devicespecific.MultiTouchSupportLevel;
import com.talnerix.keyboardplussamsung.keyboards.KPlusKeyboard;
import com.talnerix.keyboardplussamsung.keyboards.Keyboard;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.Locale;

/**
 * The on-screen keyboard: draws the current keyboard's keys with the current theme, and turns
 * touches into key presses and gestures for its OnKeyboardActionListener (the service).
 */
public class KPlusView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "KPlusView";

    // held keys repeat after this delay, at this interval
    private static final long REPEAT_START_DELAY = 400;
    private static final long REPEAT_INTERVAL = 50;

    /**
     * Drawable states chosen in drawKey. A key that is on gets checked plus pressed, so a selector
     * draws it as on even when no finger holds it. The empty set gives the plain look.
     */
    private static final int[] STATE_NORMAL = new int[]{};
    private static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    private static final int[] STATE_ON = new int[]{android.R.attr.state_checked, android.R.attr.state_pressed};

    /**
     * Null until setKeyboard and again after onViewNotRequired. Measuring, drawing and touch
     * handling each check it first.
     */
    private KPlusKeyboard mKeyboard;
    /**
     * Receives every key, gesture and release. While it is null, onTouchEvent ignores touches, and
     * the repeat runnable and gesture callbacks send nothing.
     */
    private OnKeyboardActionListener mListener;
    private final KeyboardTheme mTheme;
    private final SharedPreferences mPrefs;

    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes computed once in the constructor. One-character labels use the letter size and
     * longer labels the label size, and the big-text setting scales either by 1.3.
     */
    private final float mLetterTextSize;
    private final float mLabelTextSize;
    private final float mHintTextSize;
    /**
     * This is 3 dp. It is also the unit for the key background inset (a third of it), the bar's
     * height and lift, the preview's corner radius and how far the preview grows around a key.
     */
    private final float mIndicatorHeight;

    /**
     * Loaded by loadSettings at construction and reloaded on every preference change.
     */
    private boolean mShowHints;
    private boolean mBigText;
    private boolean mShowPreview;
    private boolean mRainbow;

    /**
     * Whether the control key (-11) is drawn as on. Only setControl changes it.
     */
    private boolean mControl;
    // the editor's IME action shown on the Enter key, or IME_ACTION_NONE
    private int mActionType = EditorInfo.IME_ACTION_NONE;

    /**
     * A finger on a key, from its down to its up.
     */
    private static class PointerKey {
        Keyboard.Key key;
        int code;
        float downX;
        float downY;
        // the key already fired on down (repeating keys)
        boolean fired;
        // moved away or part of a gesture: it types nothing on up
        boolean aborted;
        // taken by a swipe or pinch, whose up is not reported
        boolean gesture;
        Runnable repeater;
    }

    /**
     * Fingers that went down on a key, keyed by pointer id. A finger that went down outside every
     * key has no entry, so its moves and up are ignored.
     */
    private final SparseArray<PointerKey> mPointers = new SparseArray<PointerKey>();
    /**
     * The repeat runnables run on the main thread, the same thread that delivers the touches, so
     * they share mPointers without locking.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final GestureDetector mGestureDetector;
    /**
     * True once any event of the current touch had more than one pointer. It is cleared at the
     * first down and passed with horizontal swipes.
     */
    private boolean mTwoFingers;

    // multi-tap: the key last typed, when, and which of its codes
    private Keyboard.Key mLastTapKey;
    /**
     * Together with mLastTapKey, this is cleared by setKeyboard and by aborted or repeating taps,
     * so a multi-tap never spans a keyboard change or a swipe.
     */
    private long mLastTapTime;
    private int mTapIndex;

    /**
     * Created on the first preview and reused afterwards.
     */
    private PopupWindow mPreviewPopup;
    private TextView mPreviewText;

    public KPlusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paints below take their colours from the theme current at construction, and
        // loadSettings does not refresh them.
        mTheme = KeyboardThemeFactory.applyCurrentKeyboardTheme(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stays registered until onViewNotRequired. Until then every preference change reloads the
        // look flags.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // Runs after mTheme is set, because the hint default comes from the theme.
        loadSettings();

        mLetterTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics());
        mLabelTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        mHintTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
        mIndicatorHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        Typeface typeface = KPlusApp.selectedTypeface != null ? KPlusApp.selectedTypeface : Typeface.DEFAULT;
        mLabelPaint.setTypeface(typeface);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setColor(mTheme.getKeyTextColor());
        mHintPaint.setTypeface(typeface);
        // Hints are right-aligned, so the x passed in drawKey is the hint's right edge near the
        // key's top-right corner.
        mHintPaint.setTextAlign(Paint.Align.RIGHT);
        mHintPaint.setColor(mTheme.getHintTextColor());
        mIndicatorPaint.setColor(mTheme.getKeyTextColor());

        // Long press detection is off, so a held key is handled only by the repeat runnables.
        mGestureDetector = KPlusApp.getDeviceSpecific().createGestureDetector(context, new GestureListener());
        mGestureDetector.setIsLongpressEnabled(false);
    }

    private void loadSettings() {
        Context context = getContext();
        mShowHints = mPrefs.getBoolean(context.getString(R.string.settings_key_show_hint_text_key), mTheme.getShowHint());
        mBigText = mPrefs.getBoolean(context.getString(R.string.settings_key_use_big_text_size),
                getResources().getBoolean(R.bool.settings_default_use_big_text_size));
        mShowPreview = mPrefs.getBoolean(context.getString(R.string.settings_key_key_press_shows_preview_popup),
                getResources().getBoolean(R.bool.settings_default_key_press_shows_preview_popup));
        mRainbow = mPrefs.getBoolean(context.getString(R.string.settings_key_rainbow),
                getResources().getBoolean(R.bool.settings_default_use_rainbow));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // the keys follow the look settings as they change (the quick settings popup writes them)
        loadSettings();
        invalidate();
    }

    public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    /**
     * True when the screen reports each finger apart, so that shift can be held while typing.
     */
    public boolean hasDistinctMultitouch() {
        return KPlusApp.getDeviceSpecific().getMultiTouchSupportLevel(getContext()) == MultiTouchSupportLevel.Distinct;
    }

    /**
     * The service no longer uses this view: its popups, timers and listeners are released.
     */
    public void onViewNotRequired() {
        // Stops repeat callbacks and the preview before the listener is dropped.
        closing();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mPreviewPopup = null;
        mPreviewText = null;
        mListener = null;
        // From here on onTouchEvent returns false and onDraw draws nothing until setKeyboard is
        // called again.
        mKeyboard = null;
    }

    /**
     * Labels the Enter key with the editor's action: done, search or go.
     */
    public void setKeyboardActionType(int imeOptions) {
        // The no-enter-action flag wins over any action. Otherwise only the action bits are kept;
        // for example, a search action combined with other flags leaves IME_ACTION_SEARCH, and
        // labelOf then draws the search label on Enter.
        if ((imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            mActionType = EditorInfo.IME_ACTION_NONE;
        } else {
            mActionType = imeOptions & EditorInfo.IME_MASK_ACTION;
        }
        invalidate();
    }

    /**
     * Closes the view's own popups and drops the keys held down. True: the window may close.
     */
    public boolean closing() {
        // Held keys are forgotten without an onRelease. Their later up events find no entry in
        // mPointers and are ignored.
        dismissPreview();
        for (int i = 0; i < mPointers.size(); i++) {
            stopRepeat(mPointers.valueAt(i));
        }
        mPointers.clear();
        return true;
    }

    /**
     * Back closes the view's own popup when one shows; true when it did.
     */
    public boolean handleBack() {
        // Only the key preview counts as this view's popup.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            dismissPreview();
            return true;
        }
        return false;
    }

    public void setKeyboard(KPlusKeyboard keyboard) {
        // Dropping the held fingers first stops an up that arrives after the switch from typing a
        // key of the old keyboard.
        closing();
        mKeyboard = keyboard;
        mLastTapKey = null;
        // The new keyboard may have a different height, so the view is measured again.
        requestLayout();
        invalidate();
    }

    public KPlusKeyboard getKeyboard() {
        return mKeyboard;
    }

    public boolean isShifted() {
        return mKeyboard != null && mKeyboard.isShifted();
    }

    public boolean setShifted(boolean shifted) {
        if (mKeyboard == null)
            return false;
        // The keyboard reports whether the shift state changed, but the view is redrawn either
        // way.
        boolean changed = mKeyboard.setShifted(shifted);
        invalidate();
        return changed;
    }

    public boolean isShiftLocked() {
        return mKeyboard != null && mKeyboard.isShiftLocked();
    }

    public void setShiftLocked(boolean locked) {
        if (mKeyboard == null)
            return;
        mKeyboard.setShiftLocked(locked);
        invalidate();
    }

    public boolean isControl() {
        return mControl;
    }

    public void setControl(boolean control) {
        if (mControl != control) {
            mControl = control;
            invalidate();
        }
    }

    /**
     * The view redraws the whole keyboard, because all keys are drawn in one onDraw.
     */
    public void invalidateAllKeys() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
        // With no keyboard, the view takes the offered width and only its padding as height.
        if (mKeyboard == null) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), paddingV);
            return;
        }
        // The keyboard's minimum width plus padding is used unless the offered size is less than
        // that plus 10. For example, with a minimum of 1080 and no padding, an offer of 1080 gives
        // 1080 and an offer of 1440 also gives 1080. The measure mode is not consulted.
        int width = mKeyboard.getMinWidth() + paddingH;
        if (MeasureSpec.getSize(widthMeasureSpec) < width + 10) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        setMeasuredDimension(width, mKeyboard.getHeight() + paddingV);
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mKeyboard == null)
            return;
        // The shift state is read once, so every key in one pass draws with the same case.
        final boolean shifted = mKeyboard.isShifted();
        for (android.inputmethodservice.Keyboard.Key key : mKeyboard.getKeys()) {
            drawKey(canvas, key, shifted);
        }
    }

    private void drawKey(Canvas canvas, android.inputmethodservice.Keyboard.Key key, boolean shifted) {
        // Key coordinates are relative to the keyboard, so the padding moves them into view
        // coordinates.
        final int left = key.x + getPaddingLeft();
        final int top = key.y + getPaddingTop();
        // A key with no codes gets 0, which matches none of the special cases below.
        final int code = key.codes.length > 0 ? key.codes[0] : 0;
        final boolean on = isKeyOn(code);
        // On takes precedence over pressed.
        final int[] state = on ? STATE_ON : (key.pressed ? STATE_PRESSED : STATE_NORMAL);

        Drawable background = backgroundOf(key, code);
        if (background != null) {
            background.setState(state);
            // a thin inset lets the keyboard's background show between the keys
            final int inset = (int) (mIndicatorHeight / 3);
            background.setBounds(left + inset, top + inset, left + key.width - inset, top + key.height - inset);
            background.draw(canvas);
        }

        String label = labelOf(key, code, shifted);
        if (label != null) {
            // For example, a 66 px label measuring 200 px on a 150 px key (135 px available)
            // shrinks to 66 × 135 / 200 ≈ 44.6 px.
            float size = label.length() == 1 ? mLetterTextSize : mLabelTextSize;
            if (mBigText)
                size *= 1.3f;
            mLabelPaint.setTextSize(size);
            // long labels shrink to fit the key
            float available = key.width * 0.9f;
            float measured = mLabelPaint.measureText(label);
            if (measured > available && measured > 0) {
                mLabelPaint.setTextSize(size * available / measured);
            }
            // Ascent is negative and descent positive, so subtracting their half-sum centres the
            // glyph box vertically on the key's middle.
            float baseline = top + key.height / 2f - (mLabelPaint.descent() + mLabelPaint.ascent()) / 2f;
            canvas.drawText(label, left + key.width / 2f, baseline, mLabelPaint);
        } else if (key.icon != null) {
            Drawable icon = key.icon;
            // The icon keeps its intrinsic size capped at the key's size, fills the key when it
            // reports no size, and is centred.
            int w = Math.min(icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : key.width, key.width);
            int h = Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : key.height, key.height);
            int iconLeft = left + (key.width - w) / 2;
            int iconTop = top + (key.height - h) / 2;
            icon.setState(state);
            icon.setBounds(iconLeft, iconTop, iconLeft + w, iconTop + h);
            icon.draw(canvas);
        }

        // The hint is drawn only on AnyKey keys with a non-empty hintLabel. Its baseline sits
        // below the top by the pad minus the ascent, so the glyph's top lands about 8% of the key
        // width below the key's top edge.
        if (mShowHints && key instanceof KPlusKeyboard.AnyKey) {
            CharSequence hint = ((KPlusKeyboard.AnyKey) key).hintLabel;
            if (hint != null && hint.length() > 0) {
                mHintPaint.setTextSize(mBigText ? mHintTextSize * 1.3f : mHintTextSize);
                float pad = key.width * 0.08f;
                canvas.drawText(hint.toString(), left + key.width - pad, top + pad - mHintPaint.ascent(), mHintPaint);
            }
        }

        if (on) {
            // a bar under the label marks a key that is on; caps lock gets a wider one
            float barWidth = key.width / 4f;
            // The bar is a quarter of the key wide, or half for the shift key (-1) while locked.
            // It is one indicator height tall and sits two indicator heights above the key's
            // bottom.
            if (code == -1 && mKeyboard.isShiftLocked())
                barWidth = key.width / 2f;
            float barLeft = left + (key.width - barWidth) / 2f;
            float barBottom = top + key.height - mIndicatorHeight * 2;
            canvas.drawRect(barLeft, barBottom - mIndicatorHeight, barLeft + barWidth, barBottom, mIndicatorPaint);
        }
    }

    /**
     * Shift, control, selection and the quick tabs show whether they are on.
     */
    private boolean isKeyOn(int code) {
        // The states for these codes come from the service's static fields, so a change there
        // shows only after the next invalidate.
        switch (code) {
            case -1:
                return mKeyboard.isShifted() || mKeyboard.isShiftLocked();
            case -11:
                return mControl;
            case -31:
                return KPlusInputMethodService.sSelectionMode;
            case -301:
                return KPlusInputMethodService.sNumbersState != 0;
            case -302:
                return KPlusInputMethodService.sEmojiState != 0;
            case -303:
                return KPlusInputMethodService.sArrowsState != 0;
            case -304:
                return KPlusInputMethodService.sQuickState != 0;
            default:
                return false;
        }
    }

    private static Drawable backgroundOf(android.inputmethodservice.Keyboard.Key key, int code) {
        Drawable special = null;
        // Fixed codes take their KPlusApp drawable first. If that field is null, the key falls
        // through to the drawable of its type.
        switch (code) {
            case 32:
                special = KPlusApp.keySpace;
                break;
            case -5:
                special = KPlusApp.backSpace;
                break;
            case -2:
            case -8:
            case -222:
                special = KPlusApp.keySym;
                break;
            case -99:
                special = KPlusApp.keyAbc;
                break;
        }
        if (special != null)
            return special;
        // Keys that are not AnyKey count as normal keys.
        int type = key instanceof KPlusKeyboard.AnyKey ? ((KPlusKeyboard.AnyKey) key).type : KPlusKeyboard.KEY_TYPE_NORMAL;
        switch (type) {
            case KPlusKeyboard.KEY_TYPE_FUNCTION:
                return KPlusApp.keyFunctional;
            case KPlusKeyboard.KEY_TYPE_ACTION:
                return KPlusApp.keyAction;
            case KPlusKeyboard.KEY_TYPE_TOP_ROW:
                return KPlusApp.keyTopRow;
            case KPlusKeyboard.KEY_TYPE_TOP_NAV:
                return KPlusApp.keyTopNav;
            default:
                return KPlusApp.keyNormal;
        }
    }

    /**
     * The text drawn on a key, or null when it shows its icon.
     */
    private String labelOf(android.inputmethodservice.Keyboard.Key key, int code, boolean shifted) {
        // Only done, search and go replace the Enter label. Every other action falls through to
        // the key's own label.
        if (code == 10) {
            switch (mActionType) {
                case EditorInfo.IME_ACTION_DONE:
                    return getContext().getString(R.string.view_action_done);
                case EditorInfo.IME_ACTION_SEARCH:
                    return getContext().getString(R.string.view_action_search);
                case EditorInfo.IME_ACTION_GO:
                    return getContext().getString(R.string.view_action_go);
            }
        }
        // A null label, or an empty label on a key with an icon, gives null, so drawKey draws the
        // icon instead.
        if (key.label == null || (key.label.length() == 0 && key.icon != null))
            return null;
        String label = key.label.toString();
        // When shifted, a single character with a positive code shows the key's first shifted code
        // if it has one. Otherwise it is upper-cased in the default locale; for example, "a"
        // becomes "A", and in a Turkish locale "i" becomes "İ".
        if (shifted && label.length() == 1 && code > 0) {
            if (key instanceof KPlusKeyboard.AnyKey && ((KPlusKeyboard.AnyKey) key).shiftedCodes != null
                    && ((KPlusKeyboard.AnyKey) key).shiftedCodes.length > 0) {
                return String.valueOf((char) ((KPlusKeyboard.AnyKey) key).shiftedCodes[0]);
            }
            return label.toUpperCase(Locale.getDefault());
        }
        return label;
    }

    // ------------------------------------------------------------------ touches

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning false lets the touch go elsewhere when nothing can receive it.
        if (mKeyboard == null || mListener == null)
            return false;
        final int action = me.getActionMasked();
        // A new touch starts with one finger. Any event with more pointers marks it as two-finger
        // until the next first down.
        if (action == MotionEvent.ACTION_DOWN) {
            mTwoFingers = false;
        }
        if (me.getPointerCount() > 1) {
            mTwoFingers = true;
        }
        // gestures first: a swipe or pinch found here aborts the keys before their up is handled
        mGestureDetector.onTouchEvent(me);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = me.getActionIndex();
                onPointerDown(me.getPointerId(index), me.getX(index), me.getY(index));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each one is checked against the swipe
                // distance.
                for (int i = 0; i < me.getPointerCount(); i++) {
                    onPointerMove(me.getPointerId(i), me.getX(i), me.getY(i));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = me.getActionIndex();
                // Checking the final position first means a finger that slid a swipe's distance
                // before lifting is aborted and types nothing.
                onPointerMove(me.getPointerId(index), me.getX(index), me.getY(index));
                onPointerUp(me.getPointerId(index), me.getEventTime());
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancel aborts every finger, so nothing is typed. Non-gesture fingers still get
                // onRelease, and the loop ends because onPointerUp removes each entry it handles.
                abortAll();
                while (mPointers.size() > 0) {
                    onPointerUp(mPointers.keyAt(0), me.getEventTime());
                }
                mListener.onCancel();
                break;
        }
        return true;
    }

    private void onPointerDown(int pointerId, float x, float y) {
        android.inputmethodservice.Keyboard.Key key = keyAt(x, y);
        // A finger that lands outside every key, or on a key without codes, is not tracked.
        if (key == null || key.codes.length == 0)
            return;
        final PointerKey pointer = new PointerKey();
        // The cast requires every key of the keyboard to be a Keyboard.Key.
        pointer.key = (Keyboard.Key) key;
        pointer.code = key.codes[0];
        pointer.downX = x;
        pointer.downY = y;
        mPointers.put(pointerId, pointer);

        key.pressed = true;
        invalidate();
        // The listener hears the press before the preview shows and before a repeating key types.
        mListener.onPress(pointer.code);
        showPreview(key);

        if (key.repeatable) {
            // a repeating key types on down; the left arrow (-20) then repeats in the service
            pointer.fired = true;
            sendKey(pointer, 0, pointer.code);
            // Every other repeating key gets its own runnable. For example, held for one second,
            // it types once on down and then at 400, 450, … 1000 ms, which is 14 keys in all.
            if (pointer.code != -20) {
                pointer.repeater = new Runnable() {
                    @Override
                    public void run() {
                        // Stops once its finger is aborted or the view is detached. stopRepeat
                        // also removes it from the handler.
                        if (mListener == null || pointer.aborted)
                            return;
                        sendKey(pointer, 0, pointer.code);
                        mHandler.postDelayed(this, REPEAT_INTERVAL);
                    }
                };
                mHandler.postDelayed(pointer.repeater, REPEAT_START_DELAY);
            }
        }
    }

    private void onPointerMove(int pointerId, float x, float y) {
        PointerKey pointer = mPointers.get(pointerId);
        // An aborted finger is not checked again.
        if (pointer == null || pointer.aborted)
            return;
        // a finger that travels a swipe's distance is a gesture, not a key
        if (Math.abs(x - pointer.downX) > swipeXDistance() || Math.abs(y - pointer.downY) > swipeYDistance()) {
            // For example, on a view 1080 px wide and 600 px high, the thresholds are 270 px
            // across and 200 px down.
            abort(pointer);
        }
    }

    private void onPointerUp(int pointerId, long eventTime) {
        PointerKey pointer = mPointers.get(pointerId);
        if (pointer == null)
            return;
        // Removing the entry first means a second up or a cancel for the same id finds nothing.
        mPointers.remove(pointerId);
        stopRepeat(pointer);
        // Even an aborted finger clears its pressed look and the preview here.
        pointer.key.pressed = false;
        invalidate();
        dismissPreview();
        if (mListener == null)
            return;

        // A repeating key already typed on down, and an aborted one types nothing, so only the
        // rest type on up.
        if (!pointer.aborted && !pointer.fired) {
            Keyboard.Key key = pointer.key;
            final long timeout = KPlusApp.getConfig().getMultiTapTimeout();
            // For example, for a key with codes {a, b, c} tapped in quick succession, the first
            // tap sends index 0, the next ones send 1 and then 2, and the fourth wraps to 0. A tap
            // after the timeout, or on another key, resets to 0.
            if (key.codes.length > 1 && key == mLastTapKey && eventTime - mLastTapTime < timeout) {
                // the same multi-code key again in time: its next code replaces the last one
                mTapIndex = (mTapIndex + 1) % key.codes.length;
                mListener.onMultiTapStarted();
                sendKey(pointer, mTapIndex, key.codes[mTapIndex]);
                mListener.onMultiTapEndeded();
            } else {
                mTapIndex = 0;
                sendKey(pointer, 0, key.codes[0]);
            }
            // The tap is recorded for single-code keys too, so a multi-code key counts only
            // repeats of itself.
            mLastTapKey = key;
            mLastTapTime = eventTime;
        } else {
            // An aborted or repeating tap ends any multi-tap in progress.
            mLastTapKey = null;
        }
        // a gesture swallows the release, as the service expects (a control turned on by a pinch
        // stays on); a key that typed on down is still released, which stops its repeating
        if (mListener != null && (!pointer.gesture || pointer.fired))
            mListener.onRelease(pointer.code);
    }

    private void sendKey(PointerKey pointer, int multiTapIndex, int code) {
        // The listener gets the chosen code, the key, the tap index and all of the key's codes.
        // The last argument is true on each call here.
        if (mListener != null)
            mListener.onKey(code, pointer.key, multiTapIndex, pointer.key.codes, true);
    }

    private android.inputmethodservice.Keyboard.Key keyAt(float x, float y) {
        // Returns the first key in list order whose rectangle holds the point, with the right and
        // bottom edges excluded. A point in a gap gives null.
        final int kx = (int) (x - getPaddingLeft());
        final int ky = (int) (y - getPaddingTop());
        for (android.inputmethodservice.Keyboard.Key key : mKeyboard.getKeys()) {
            if (kx >= key.x && kx < key.x + key.width && ky >= key.y && ky < key.y + key.height)
                return key;
        }
        return null;
    }

    /**
     * Safe to call twice, since the runnable is cleared after removal.
     */
    private void stopRepeat(PointerKey pointer) {
        if (pointer.repeater != null) {
            mHandler.removeCallbacks(pointer.repeater);
            pointer.repeater = null;
        }
    }

    /**
     * The pressed look is kept until the finger's up clears it.
     */
    private void abort(PointerKey pointer) {
        pointer.aborted = true;
        stopRepeat(pointer);
        dismissPreview();
    }

    private void abortAll() {
        for (int i = 0; i < mPointers.size(); i++) {
            abort(mPointers.valueAt(i));
        }
    }

    /**
     * Marks every tracked finger, not only the one that swiped, so none of their ups types or
     * reports a release unless the key already fired.
     */
    private void gestureTakesAll() {
        for (int i = 0; i < mPointers.size(); i++) {
            abort(mPointers.valueAt(i));
            mPointers.valueAt(i).gesture = true;
        }
    }

    /**
     * A quarter of the width and a third of the height are shared by the finger-move abort and the
     * fling thresholds.
     */
    private float swipeXDistance() {
        return getWidth() / 4f;
    }

    private float swipeYDistance() {
        return getHeight() / 3f;
    }

    /**
     * Swipes come from the gesture detector's flings; pinch and separate from its scale detector.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements KPlusOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The detector may give no start event. Without a listener or keyboard there is
            // nothing to report.
            if (e1 == null || mListener == null || mKeyboard == null)
                return false;
            final float dx = e2.getX() - e1.getX();
            final float dy = e2.getY() - e1.getY();
            android.inputmethodservice.Keyboard.Key start = keyAt(e1.getX(), e1.getY());
            // The space-bar flag depends on where the fling started, not where it ended.
            final boolean onSpaceBar = start != null && start.codes.length > 0 && start.codes[0] == 32;
            // The dominant axis must also pass its threshold. For example, on 1080 px, dx -300
            // with dy 40 is a left swipe, while dx 200 is neither; such a flick returns false, and
            // since it is also under the move threshold its key types on up.
            if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > swipeXDistance()) {
                gestureTakesAll();
                Log.d(TAG, "swipe " + (dx < 0 ? "left" : "right") + " space:" + onSpaceBar + " two fingers:" + mTwoFingers);
                if (dx < 0)
                    mListener.onSwipeLeft(onSpaceBar, mTwoFingers);
                else
                    mListener.onSwipeRight(onSpaceBar, mTwoFingers);
                return true;
            } else if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > swipeYDistance()) {
                // Runs from the detector before onTouchEvent handles the up, so the key under the
                // finger is aborted before it can type.
                gestureTakesAll();
                if (dy < 0)
                    mListener.onSwipeUp(onSpaceBar);
                else
                    mListener.onSwipeDown(onSpaceBar);
                return true;
            }
            return false;
        }

        @Override
        public boolean onPinch(float scaleFactor) {
            // Pinch and separate both take every held finger, like a swipe, before the listener is
            // told.
            gestureTakesAll();
            if (mListener != null)
                mListener.onPinch();
            return true;
        }

        @Override
        public boolean onSeparate(float scaleFactor) {
            gestureTakesAll();
            if (mListener != null)
                mListener.onSeparate();
            return true;
        }
    }

    // ------------------------------------------------------------------ key preview

    private void showPreview(android.inputmethodservice.Keyboard.Key key) {
        // Nothing shows when previews are off, for the space bar, or for a key drawn with only an
        // icon. codes[0] exists because onPointerDown only tracks keys with codes.
        if (!mShowPreview || key.codes[0] == 32)
            return;
        String label = labelOf(key, key.codes[0], mKeyboard.isShifted());
        if (label == null || label.length() == 0)
            return;
        // The popup is not touchable, so touches stay with the view, and clipping is off so it can
        // sit above the view's top edge.
        if (mPreviewPopup == null) {
            mPreviewText = new TextView(getContext());
            mPreviewText.setGravity(Gravity.CENTER);
            mPreviewText.setTypeface(mLabelPaint.getTypeface());
            mPreviewPopup = new PopupWindow(mPreviewText);
            mPreviewPopup.setTouchable(false);
            mPreviewPopup.setClippingEnabled(false);
            mPreviewPopup.setBackgroundDrawable(null);
        }
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(mIndicatorHeight * 2);
        // The shared position is wrapped before use and advanced after it. For example, with three
        // colours and position 3, the first colour is used and the position becomes 1.
        if (mRainbow && KPlusApp.colorList != null && !KPlusApp.colorList.isEmpty()) {
            // rainbow: each preview takes the next colour of the list
            KPlusApp.colorPosition = KPlusApp.colorPosition % KPlusApp.colorList.size();
            background.setColor(Color.parseColor(KPlusApp.colorList.get(KPlusApp.colorPosition)));
            KPlusApp.colorPosition++;
            mPreviewText.setTextColor(Color.WHITE);
        } else {
            background.setColor(getResources().getColor(R.color.view_preview_background));
            mPreviewText.setTextColor(getResources().getColor(R.color.view_popup_text));
        }
        mPreviewText.setBackgroundDrawable(background);
        mPreviewText.setText(label);
        mPreviewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLetterTextSize * 1.2f);

        // The popup is four indicator heights larger than the key in each direction. It is centred
        // over the key horizontally, with its bottom edge on the key's top edge.
        final int width = key.width + (int) (mIndicatorHeight * 4);
        final int height = key.height + (int) (mIndicatorHeight * 4);
        int[] location = new int[2];
        getLocationInWindow(location);
        // The coordinates are in window space. For example, with a view at window x 0, no padding,
        // a key at x 100 that is 96 wide, and an indicator of 9 px, the popup is 132 wide at x 82.
        final int x = location[0] + getPaddingLeft() + key.x - (width - key.width) / 2;
        final int y = location[1] + getPaddingTop() + key.y - height;
        mPreviewPopup.setWidth(width);
        mPreviewPopup.setHeight(height);
        // A preview that is already up moves and resizes instead of being shown again.
        if (mPreviewPopup.isShowing()) {
            mPreviewPopup.update(x, y, width, height);
        } else {
            mPreviewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    private void dismissPreview() {
        // Dismissing only a showing popup lets this be called from every up, abort and close.
        if (mPreviewPopup != null && mPreviewPopup.isShowing()) {
            mPreviewPopup.dismiss();
        }
    }
}
