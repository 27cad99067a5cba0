/*
 * Runs an Android soft keyboard as an input method service. The framework drives it through its
 * lifecycle callbacks (create, create view, start input view, finish input, destroy), and the
 * keyboard view reports touches through onPress, onKey and onRelease, which this class turns into
 * edits on the current InputConnection. onKey is the central dispatcher: negative codes switch
 * layouts, toggle the quick settings, emoji, numbers and arrows panels, move or extend a
 * selection, or do clipboard work; other codes go through the separator, Hangul or plain character
 * paths, followed by an optional auto-space after punctuation. Much of the state is static: the
 * view, the keyboard switcher, the theme and four quick panel flags that flip between 0 and 2.
 * Selection mode keeps an anchor offset that the arrow, home, end, cut and paste paths read and
 * move, and preference changes reload the settings and may rebuild the keyboards or the whole
 * view.
 */
package com.talnerix.keyboardplussamsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talnerix.keyboardplussamsung.devicespecific.Clipboard;
import com.talnerix.keyboardplussamsung.keyboards.CondenseType;
import com.talnerix.keyboardplussamsung.keyboards.GenericKeyboard;
import com.talnerix.keyboardplussamsung.keyboards.KPlusKeyboard;
import com.talnerix.keyboardplussamsung.keyboards.Keyboard;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardAddOnAndBuilder;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSwitcher;
import com.talnerix.keyboardplussamsung.keyboards.physical.MyMetaKeyKeyListener;
import com.talnerix.keyboardplussamsung.keyboards.views.EmojiPopup;
import com.talnerix.keyboardplussamsung.keyboards.views.KPlusView;
import com.talnerix.keyboardplussamsung.keyboards.views.OnKeyboardActionListener;
import com.talnerix.keyboardplussamsung.keyboards.views.QuickSettingsPopup;
import com.talnerix.keyboardplussamsung.keyboards.views.SwipeQwertyPopup;
import com.talnerix.keyboardplussamsung.keyboards.views.SwipeTabPopup;
import com.talnerix.keyboardplussamsung.korean.HangulInputManager;
import com.talnerix.keyboardplussamsung.korean.HangulInputProcess;
import com.talnerix.keyboardplussamsung.korean.TextEntryState;
import com.talnerix.keyboardplussamsung.receivers.PackagesChangedReceiver;
import com.talnerix.keyboardplussamsung.receivers.SoundPreferencesChangedReceiver;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.activities.KEmojiPopupActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.util.LanguageHashMap;
import com.talnerix.keyboardplussamsung.utils.IMEUtil;
import com.talnerix.keyboardplussamsung.utils.Log;
import com.talnerix.keyboardplussamsung.utils.ModifierKeyState;
import com.talnerix.keyboardplussamsung.utils.Util;
import com.talnerix.keyboardplussamsung.utils.Workarounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements the listener interfaces so that the keyboard view, the shared preferences, the
 * configuration object (through addChangedListener in onCreate) and the sound preference receiver
 * can all call back into this one service instance.
 */
public class KPlusInputMethodService extends InputMethodService implements
        OnKeyboardActionListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        KPlusContextProvider,
        SoundPreferencesChangedReceiver.SoundPreferencesChangedListener {

    //counting keys pressed for tutorial
    public static boolean countKeys;
    public static int keyCount;
    /**
     * Count of onKey calls while countKeysForSwipe is true. Once it passes 250 the first swipe
     * tutorial can appear, and once it passes 500 the second one can, each only once.
     */
    public static int keyCountSwipe;
    /**
     * Starts true, so every key press is counted for the swipe tutorials from the moment the class
     * loads.
     */
    public static boolean countKeysForSwipe = true;
    public static boolean countKeysForRate = false;

    /**
     * Loaded from the theme factory in onCreate and loaded again when a theme-related preference
     * changes. It is public and static, so it can be read without a reference to the service.
     */
    public static KeyboardTheme currentTheme;

    //activity finished before the theme manager is launched
    public static Activity testActivity;
    //prevents the theme manager from launching
    public static boolean blockThemeManager;
    //disables auto capitalization and auto space
    public static boolean modeEmailUrl;

    public static HashMap<int[], Drawable> drawableHashMap;

    //plays custom key sounds
    private MediaPlayer player;

    /**
     * Values of the keyboard-change notification preference, compared against
     * mKeyboardChangeNotificationType: show the status icon always, only for alphabet switches of
     * type AlphabetSupportsPhysical, or never.
     */
    private static final String KEYBOARD_NOTIFICATION_ALWAYS = "1";
    private static final String KEYBOARD_NOTIFICATION_ON_PHYSICAL = "2";
    private static final String KEYBOARD_NOTIFICATION_NEVER = "3";

    private static final String SMILEY_PLUGIN_ID = "0077b34d-770f-4083-83e4-081957e06c27";

    private static final String TAG = "KPlus";
    /**
     * Both are set to the running instance in onCreate and give static access to the service.
     */
    public static KPlusInputMethodService mKPlusInputMethodService;
    public static KPlusInputMethodService sMe;

    /**
     * Static and replaced each time onCreateInputView inflates a new view. It is null before the
     * first inflate and after onDestroy, which is why most callers test it before use.
     */
    public static KPlusView mInputView;
    /**
     * Created in onCreate and given each newly inflated view. It chooses the current keyboard and
     * reports which mode (alphabet, numbers, arrows, symbols, Hangul) is active.
     */
    public static KeyboardSwitcher mKeyboardSwitcher;

    //quick keyboards and single keys press preferences
    private int swipeKeyCode;
    /**
     * Set after a tutorial popup has been shown by this service instance, so it does not reappear
     * during the session even before the stored flag is read back.
     */
    private boolean firstSwipeShown;
    private boolean secondSwipeShown;
    //last quick keyboard: 1 symbols, 2 numbers, 3 text, 4 arrows
    private int lastKeyboard;
    /**
     * Code passed to the previous onKey call, -1 at start. A comma (44) here makes
     * updateShiftKeyState return at once, so auto-caps does not fire right after a comma.
     */
    private int lastKeyCode;
    private boolean spaceRemoved;

    //clipboard
    private CharSequence copiedTxt;
    /**
     * Repeats the left arrow while that key is held. onKey posts the runnable after 500 ms, the
     * runnable posts itself again every 250 ms while sendMultiArrowLeft is true, and releasing the
     * left key clears that flag, which stops the chain.
     */
    private Handler mArrowLeftHandler;
    private Runnable mArrowLeftRunnable;
    private boolean sendMultiArrowLeft;
    private boolean sendMultiArrowRight;
    /**
     * Anchor of selection mode: the fixed end of the selection. The arrow, home and end keys move
     * the other end and rebuild the range between it and this offset.
     */
    private int selectionStart;
    private int selectionRight;
    private int selectionLeft;
    /**
     * True while the arrow, home and end keys extend a selection instead of moving the caret. The
     * select, select-all and arrows-panel keys set it; clearing text, clearing the last word, or
     * getting no extracted text from the editor clears it.
     */
    public static boolean sSelectionMode;

    //orientation change
    private boolean isResizing;

    //quick states
    public static int sNumbersState; //off default
    public static int sArrowsState; //off default
    public static int sQuickState; //off default
    public static int sEmojiState; //off default

    //korean language
    private StringBuilder mComposing;
    /**
     * Composes Hangul syllables from jamo typed on the soft keyboard. handleHangul feeds it codes
     * and reads back the committed text and the still-composing text.
     */
    private HangulInputManager mHim;
    private HangulInputManager mHardwareHim;

    //caps lock
    private boolean mCapsLock;

    //auto comma
    private boolean virgula;

    //other stuff
    private final ModifierKeyState mShiftKeyState = new ModifierKeyState();
    /**
     * The two trackers record whether shift or control was held while another key was pressed.
     * onRelease reads isMomentary to decide whether releasing the modifier should turn it off
     * again.
     */
    private final ModifierKeyState mControlKeyState = new ModifierKeyState();

    /**
     * Copied from each new view. When true, shift and control react in onPress and onRelease, so
     * they can be held while other keys are tapped; when false, onKey toggles them instead.
     */
    private boolean mDistinctMultiTouch = true;

    /**
     * Sentence-ending characters of the current keyboard; swapPunctuationAndSpace only moves a
     * space past one of these.
     */
    private HashSet<Character> mSentenceSeparators = new HashSet<Character>();

    private AudioManager mAudioManager;
    /**
     * True unless the ringer is in normal mode; onPress plays no key sound while it is set.
     */
    private boolean mSilentMode;
    private InputMethodManager mInputMethodManager;
    private LayoutSwitchAnimationListener mSwitchAnimator;

    /**
     * Tracks the word being typed and the cursor position. onUpdateSelection feeds it the caret
     * and the delete helpers trim it.
     */
    private WordComposer mWord = new WordComposer();

    private int mOrientation = android.content.res.Configuration.ORIENTATION_PORTRAIT;

    private boolean mAutoCap;
    /**
     * The keyboard-picker dialog while it exists. hideWindow dismisses it, and the close key does
     * nothing while it is showing.
     */
    private AlertDialog mOptionsDialog;
    private AlertDialog mQuickTextKeyDialog;

    private boolean mSoundOn;
    /**
     * 0 to 100 from the custom volume setting, or -1 when custom volume is off. onPress converts
     * it into the volume passed to the sound player.
     */
    private int mSoundVolume;
    private boolean mVibrationOn;

    private boolean mSmileyOnShortPress;
    /**
     * Time the keyboard last became shifted. A second shift tap within the multi-tap timeout of
     * this time turns on caps lock in handleShift.
     */
    private long mShiftStartTime = 0;
    private String mOverrideQuickTextText = null;
    private Vibrator mVibrator;
    /**
     * Vibration length in milliseconds for each key press; loadSettings replaces it with the
     * preference, which also defaults to 17.
     */
    private int mVibrationDuration = 17;
    /**
     * Set after the keyboard inserts a space on its own (auto-space after punctuation, swapped
     * punctuation, double-space period, a bracket's space). While set, updateShiftKeyState keeps
     * the keyboard shifted.
     */
    private boolean mJustAddedAutoSpace;
    /**
     * Compaction applied to each keyboard before it is set on the view. setInitialCondensedState
     * sets it from the preference, and the condensed-mode keys set it directly.
     */
    private CondenseType mKeyboardInCondensedMode = CondenseType.None;
    /**
     * One of the three KEYBOARD_NOTIFICATION values, read from preferences by loadSettings.
     */
    private String mKeyboardChangeNotificationType;
    /**
     * Message 0 on this handler is queued 150 ms ahead by postUpdateShiftKeyState.
     * updateShiftKeyState and handleShift remove any pending one, so a queued update is dropped
     * once the state has been set directly.
     */
    private final Handler mHandler = new KeyboardUIStateHandler(this);
    /**
     * Text committed by the last onText call, kept so that a single delete or backword can remove
     * the whole string. performOnTextDeletion clears it the first time it looks at it.
     */
    private CharSequence mJustAddOnText = null;
    /**
     * Shift state at the time the last character was typed. onMultiTapStarted restores it before
     * the next character of a multi-tap cycle replaces that one.
     */
    private boolean mLastCharacterWasShifted = false;
    /**
     * Physical keyboard meta state as kept by MyMetaKeyKeyListener. It is cleared on a new (not
     * restarted) input and when back closes a keyboard popup.
     */
    private long mMetaState;

    // Instance state
    protected IBinder mImeToken = null;

    private final boolean mConnectbotTabHack;
    private boolean completed;
    private final SoundPreferencesChangedReceiver mSoundPreferencesChangedReceiver;
    private final PackagesChangedReceiver mPackagesChangedReceiver;

    /**
     * Default shared preferences, fetched once in onCreate and read by the key handlers for
     * tutorial flags, sound rotation and the language.
     */
    private SharedPreferences mPrefs;
    //quick keyboard settings
    private QuickSettingsPopup mQuickSettingsPopup;
    //emoji for kbd
    private EmojiPopup mEmojiPopup;

    /**
     * App-wide settings object from KPlusApp. The service registers itself as its change listener
     * in onCreate and removes itself in onDestroy.
     */
    private final Configuration mConfig;

    /**
     * Only builds the receivers and takes the config object. Resources, preferences and system
     * services are not touched until onCreate.
     */
    public KPlusInputMethodService() {
        mConnectbotTabHack = true;
        copiedTxt = "";
        completed = true;
        mSoundPreferencesChangedReceiver = new SoundPreferencesChangedReceiver(this);
        mPackagesChangedReceiver = new PackagesChangedReceiver(this);
        mQuickSettingsPopup = null;
        mEmojiPopup = null;
        mConfig = KPlusApp.getConfig();
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        // Wraps the framework implementation to keep the window token given to the service; the
        // status icon calls in this class need that token.
        return new InputMethodImpl() {
            @Override
            public void attachToken(IBinder token) {
                super.attachToken(token);
                mImeToken = token;
            }
        };
    }

    /**
     * Sets up in a fixed order: preferences and the Hangul composers, the theme, the repeat-arrow
     * runnable, system services and receivers, the settings, and then the keyboard switcher, whose
     * current keyboard supplies the sentence separators. The language preference is applied to the
     * locale last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sMe = this;

        //korean language
        mComposing = new StringBuilder();
        mHim = new HangulInputManager();
        mHardwareHim = new HangulInputManager();
        mHardwareHim.setHangulType(0);

        //set real keyboard theme
        currentTheme = KeyboardThemeFactory.getCurrentKeyboardTheme(getApplicationContext());

        //arrows
        mArrowLeftHandler = new Handler();

        mArrowLeftRunnable = new Runnable() {
            @Override
            public void run() {
                if (sendMultiArrowLeft) {
                    InputConnection ic = getCurrentInputConnection();
                    // In selection mode each repeat moves the free end of the selection one step
                    // to the left, in the same way as the left key in onKey, never going below
                    // offset 0.
                    if (sSelectionMode) {
                        if (ic != null) {
                            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                            int sStart = et.selectionStart;
                            int sEnd = et.selectionEnd;

                            // A collapsed selection has no free end yet, so the caret becomes the
                            // new anchor before extending.
                            if (sStart == sEnd) {
                                ic.beginBatchEdit();
                                ic.setSelection(sStart, sStart);
                                selectionStart = sStart;
                                ic.endBatchEdit();
                            }


                            // The free end is left of the anchor: extend one more character
                            // leftwards. For example, anchor 5 and selection 3..5 become 2..5.
                            if (sStart < selectionStart) {
                                ic.beginBatchEdit();
                                ic.setSelection(((sStart - 1 >= 0) ? (sStart - 1) : 0), selectionStart);
                                ic.endBatchEdit();
                            } else {
                                if (sStart == sEnd) {
                                    ic.beginBatchEdit();
                                    ic.setSelection(((sStart - 1 >= 0) ? (sStart - 1) : 0), selectionStart);
                                    ic.endBatchEdit();
                                } else {
                                    // The selection lies right of the anchor, so its end is pulled
                                    // in by one. For example, anchor 5 and selection 5..8 become
                                    // 5..7.
                                    ic.beginBatchEdit();
                                    ic.setSelection(selectionStart, sEnd - 1);
                                    ic.endBatchEdit();
                                }
                            }
                        }
                    } else {
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                    // Repeats after the first one come every 250 ms; the first waits 500 ms, as
                    // set in onKey.
                    int delay = 250;
                    mArrowLeftHandler.postDelayed(mArrowLeftRunnable, delay);
                }

            }
        };

        mKPlusInputMethodService = this;
        Log.i(TAG, "****** Keyboardplus v%s (%d) service started.", "1.0.19", 21);
        if ("1.0.19".endsWith("-SNAPSHOT")) {
            throw new RuntimeException("You can not run a 'RELEASE' build with a SNAPSHOT postfix!");
        }

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Reads the ringer mode once now; later changes arrive through the updateRingerMode
        // callback of the sound preferences listener.
        updateRingerMode();

        // Both receivers are registered for the service's lifetime and are unregistered in
        // onDestroy.
        registerReceiver(mSoundPreferencesChangedReceiver, mSoundPreferencesChangedReceiver.createFilterToRegisterOn());
        registerReceiver(mPackagesChangedReceiver, mPackagesChangedReceiver.createFilterToRegisterOn());

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // loadSettings runs before the switcher exists. Its notifyKeyboardChangeIfNeeded call
        // checks for a null switcher, so the status icon is shown by the later call further down.
        loadSettings();

        mConfig.addChangedListener(this);
        mKeyboardSwitcher = new KeyboardSwitcher(this);

        mOrientation = getResources().getConfiguration().orientation;
        // Needs the switcher created just above, because the separators come from its current
        // keyboard.
        mSentenceSeparators = getCurrentKeyboard().getSentenceSeparators();


        if (mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)) {
            notifyKeyboardChangeIfNeeded();
        }
        mSwitchAnimator = new LayoutSwitchAnimationListener(this);

        lastKeyCode = -1;

        // Sets the default locale and the application resources from the keyboard language
        // preference, mapped through LanguageHashMap, so later string lookups use that language;
        // with no preference stored the name is English.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LanguageHashMap languageMap = new LanguageHashMap();
        String currentLang = prefs.getString(getString(R.string.settings_key_keyboard_language_key), "English");

        Locale locale = new Locale(languageMap.get(currentLang));
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    /**
     * Undoes onCreate: the config listener and both receivers are removed, the status icon is
     * hidden, the view is released and detached from the switcher, and the media player is freed.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "Keyboardplus has been destroyed! Cleaning resources..");
        mSwitchAnimator.onDestory();

        mConfig.removeChangedListener(this);
        unregisterReceiver(mSoundPreferencesChangedReceiver);
        unregisterReceiver(mPackagesChangedReceiver);

        mInputMethodManager.hideStatusIcon(mImeToken);
        if (mInputView != null)
            mInputView.onViewNotRequired();
        mInputView = null;
        mKeyboardSwitcher.setInputView(null);
        if (player != null)
            player.release();


        super.onDestroy();
    }

    /**
     * The status icon is kept when the input view closes only if notifications are set to always.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        Log.d("INPUT", "finish");
        super.onFinishInputView(finishingInput);
        if (!mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)) {
            mInputMethodManager.hideStatusIcon(mImeToken);
        }
    }

    KPlusView getInputView() {
        return mInputView;
    }

    /**
     * Called by the framework and also directly by onSharedPreferenceChanged and resetKeyboardView
     * to rebuild the view. Each call releases the previous view and applies the language
     * preference again before inflating.
     */
    @Override
    public View onCreateInputView() {
        if (mInputView != null)
            mInputView.onViewNotRequired();
        mInputView = null;

        //user preferred locale
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LanguageHashMap languageMap = new LanguageHashMap();
        String currentLang = prefs.getString(getString(R.string.settings_key_keyboard_language_key), "English");

        Locale locale = new Locale(languageMap.get(currentLang));
        Locale.setDefault(locale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());


        // media player for custom key sounds; the previous view's one is released
        if (player != null)
            player.release();
        player = new MediaPlayer();
        Log.d("INPUT_VIEW", "create");

        IMEUtil.GCUtils.getInstance().peformOperationWithMemRetry(TAG, new IMEUtil.GCUtils.MemRelatedOperation() {

            @Override
            public void operation() {
                mInputView = (KPlusView) getLayoutInflater().inflate(
                        R.layout.main_keyboard_layout, null);

            }
        }, true);
        // Dialogs attached to the old view's window are forgotten along with it.
        mOptionsDialog = null;
        mQuickTextKeyDialog = null;

        // The switcher gets the new view, and the view's key callbacks are routed to this service.
        mKeyboardSwitcher.setInputView(mInputView);
        mInputView.setOnKeyboardActionListener(this);
        // Read for each new view, since it decides whether shift and control react in onPress and
        // onRelease or in onKey.
        mDistinctMultiTouch = mInputView.hasDistinctMultitouch();
        return mInputView;
    }

    /**
     * Also called directly when the view is rebuilt. The keyboard background is set on the parent
     * container only when that parent is a View.
     */
    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        Log.d("INPUT_VIEW", "set");
        final ViewParent parent = view.getParent();
        if (parent instanceof View) {
            ((View) parent).setBackgroundResource(R.drawable.default_keyboard_background);
        } else {
            Log.w(TAG, "*** It seams that the InputView parent is not a View!! This is very strange.");
        }
    }

    /**
     * A new input clears the physical keyboard meta state; a restart of the same input keeps it.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        Log.d(TAG, "onStartInput(EditorInfo:" + attribute.imeOptions + "," + attribute.inputType + ", restarting:" + restarting + ")");
        super.onStartInput(attribute, restarting);

        if (!restarting) {
            // Clear shift states.
            mMetaState = 0;
        }
    }

    /**
     * Chooses the layout from the editor's input type class and variation, then resets auto-space,
     * hides the candidates and sets shift. The quick panel states are reset unless isResizing
     * marks this as a rebuild after a zoom or font change, in which case the flag is consumed and
     * the states kept.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        try {
            Log.d(TAG, "onStartInputView(EditorInfo:" + attribute.imeOptions + "," + attribute.inputType + ", restarting:" + restarting + ")");
        } catch (Exception e) {
        }
        super.onStartInputView(attribute, restarting);

        Log.d("INPUT_VIEW", "start");


        if (!isResizing) {
            sNumbersState = 0;
            sQuickState = 0;
            sArrowsState = 0;
            sEmojiState = 0;

        } else {
            isResizing = false;
        }


        // Nothing is set up when no view has been created yet; onCreateInputView has to run first.
        if (mInputView != null) {


            try {
                // The action key follows the editor's IME options; a failure here does not stop
                // the layout from being chosen.
                mInputView.setKeyboardActionType(attribute.imeOptions);
            } catch (Exception e) {
            }

            mKeyboardSwitcher.makeKeyboards(false);

            mCapsLock = false;
            try {
                // The mode numbers follow the log texts: number class gives 8 (MODE_NUMBERS),
                // datetime 7, phone 3, and text with the URI variation 4. Text with any other
                // variation, any other class, or an exception falls back to mode 1 (MODE_TEXT),
                // which also marks the alphabet as the last quick keyboard and closes the emoji
                // and quick settings popups.
                switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
                    case InputType.TYPE_CLASS_NUMBER:
                        Log.d(TAG, "Setting MODE_NUMBERS as keyboard due to a TYPE_CLASS_NUMBER input.");
                        mKeyboardSwitcher.setKeyboardMode(8, attribute, restarting);
                        break;
                    case InputType.TYPE_CLASS_DATETIME:
                        Log.d(TAG, "Setting MODE_DATETIME as keyboard due to a TYPE_CLASS_DATETIME input.");
                        mKeyboardSwitcher.setKeyboardMode(7, attribute, restarting);
                        break;
                    case InputType.TYPE_CLASS_PHONE:
                        Log.d(TAG, "Setting MODE_PHONE as keyboard due to a TYPE_CLASS_PHONE input.");
                        mKeyboardSwitcher.setKeyboardMode(3, attribute, restarting);
                        break;
                    case InputType.TYPE_CLASS_TEXT:
                        Log.d(TAG, "A TYPE_CLASS_TEXT input.");
                        // The variation bits distinguish URL, email and short-message fields
                        // inside the text class.
                        int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                        switch (variation) {
                            case InputType.TYPE_TEXT_VARIATION_URI:
                                Log.d(TAG, "Setting MODE_URL as keyboard due to a TYPE_TEXT_VARIATION_URI input.");
                                mKeyboardSwitcher.setKeyboardMode(4, attribute, restarting);
                                break;

                            case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                            case InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS:
                                Log.d(TAG, "Setting MODE_EMAIL as keyboard due to a TYPE_TEXT_VARIATION_EMAIL_ADDRESS input.");
                                mKeyboardSwitcher.setKeyboardMode(5, attribute, restarting);
                                break;

                            case InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE:
                                Log.d(TAG, "Setting MODE_IM as keyboard due to a TYPE_TEXT_VARIATION_SHORT_MESSAGE input.");
                                mKeyboardSwitcher.setKeyboardMode(6, attribute, restarting);
                                break;

                            default:
                                Log.d(TAG, "Setting MODE_TEXT as keyboard due to a default input.");
                                lastKeyboard = 3;
                                hideEmoji();
                                hideQuickSettings();
                                mKeyboardSwitcher.setKeyboardMode(1, attribute, restarting);
                                break;
                        }
                        break;
                    default:
                        Log.d(TAG, "Setting MODE_TEXT as keyboard due to a default input.");
                        lastKeyboard = 3;
                        hideEmoji();
                        hideQuickSettings();
                        mKeyboardSwitcher.setKeyboardMode(1, attribute, restarting);
                        break;
                }
            } catch (Exception e) {
                Log.d(TAG, "Setting MODE_TEXT as keyboard due to a default input.");
                lastKeyboard = 3;
                hideEmoji();
                hideQuickSettings();
                mKeyboardSwitcher.setKeyboardMode(1, attribute, restarting);
            }

            mJustAddedAutoSpace = false; // The auto-space state is reset on each new input.

            // Candidates are never shown by this keyboard.
            setCandidatesViewShown(false);

            updateShiftKeyState(attribute);
        }
    }

    /**
     * The keyboard's dialogs and popups are dismissed before the window is hidden, because they
     * are attached to it.
     */
    @Override
    public void hideWindow() {
        if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
            mOptionsDialog.dismiss();
            mOptionsDialog = null;
        }
        if (mQuickTextKeyDialog != null && mQuickTextKeyDialog.isShowing()) {
            mQuickTextKeyDialog.dismiss();
            mQuickTextKeyDialog = null;
        }

        hideQuickSettings();
        hideEmoji();
        super.hideWindow();
    }

    /**
     * Clears all four quick panel states, so the next field starts with no panel marked on, and
     * hides both popups.
     */
    @Override
    public void onFinishInput() {
        Log.d(TAG, "onFinishInput()");
        super.onFinishInput();
        if (mInputView != null)
            mInputView.closing();

        if (!mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)) {
            mInputMethodManager.hideStatusIcon(mImeToken);
        }
        sNumbersState = 0;
        sQuickState = 0;
        sArrowsState = 0;
        sEmojiState = 0;

        hideQuickSettings();
        hideEmoji();
    }

    /**
     * Keeps mWord's cursor in step with the editor. A caret at offset 0 ends the auto-comma state,
     * and any caret move without a range schedules a delayed shift update so auto-caps follows the
     * cursor.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);


        Log.d(TAG, "onUpdateSelection: oss=" + oldSelStart
                + ", ose=" + oldSelEnd
                + ", nss=" + newSelStart
                + ", nse=" + newSelEnd
                + ", cs=" + candidatesStart
                + ", ce=" + candidatesEnd);

        mWord.setGlobalCursorPosition(newSelEnd);

        final InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
            Log.d(TAG, "onUpdateSelection: ok, let's see what can be done");

            if (newSelStart == newSelEnd && newSelEnd == 0) {
                virgula = false;
            }

            if (newSelStart != newSelEnd) {
                Log.d(TAG, "onUpdateSelection: text selection.");
            } else {
                // Delayed rather than immediate, so a burst of selection updates leads to one
                // shift update.
                postUpdateShiftKeyState();
            }

        }
    }

    private static int getCursorPosition(InputConnection connection) {
        int result = 0;

        if (connection != null) {
            ExtractedText extracted = connection.getExtractedText(new ExtractedTextRequest(), 0);
            if (extracted != null) {
                result = extracted.startOffset + extracted.selectionStart;
            }
        }

        return result;
    }


    /**
     * Outside fullscreen the app's content area is taken to begin at the visible top of the
     * keyboard, so the app is laid out around the whole visible keyboard.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * Fullscreen extracted-text mode is chosen by one setting for landscape and another for every
     * other orientation.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        switch (mOrientation) {
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                return mConfig.getUseFullScreenInputInLandscape();
            default:
                return mConfig.getUseFullScreenInputInPortrait();
        }
    }

    /**
     * Handles hardware keys. Back first closes a keyboard popup, volume keys and camera or focus
     * keys can be remapped to cursor moves and deletes while the soft keyboard is shown, and
     * modifier keys update mMetaState. Returning true consumes the event; anything else goes on to
     * the framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {

        boolean shouldTranslateSpecialKeys = isInputViewShown();
        Log.d(TAG, "isInputViewShown=" + shouldTranslateSpecialKeys);
        final InputConnection ic = getCurrentInputConnection();

        Log.d(TAG, "Event: Key:" + event.getKeyCode()
                + " Shift:" + ((event.getMetaState() & KeyEvent.META_SHIFT_ON) != 0)
                + " ALT:" + ((event.getMetaState() & KeyEvent.META_ALT_ON) != 0)
                + " Repeats:" + event.getRepeatCount());

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Our keyboard could be showing a pop-up window that back should dismiss.
                if (event.getRepeatCount() == 0 && mInputView != null && mInputView.handleBack()) {
                    // The connection's meta states are cleared too, so a modifier held with back
                    // does not stay set in the editor.
                    if (ic != null) ic.clearMetaKeyStates(Integer.MAX_VALUE);
                    mMetaState = 0;
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (shouldTranslateSpecialKeys && mConfig.useVolumeKeyForLeftRight()) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (shouldTranslateSpecialKeys && mConfig.useVolumeKeyForLeftRight()) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_CAMERA:
                if (shouldTranslateSpecialKeys && mConfig.useCameraKeyForBackspaceBackword()) {
                    handleBackword(getCurrentInputConnection());
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                // With alt held, and the workaround reporting that alt+space switching is not
                // possible, the shift press is consumed instead of changing the meta state.
                if (event.isAltPressed() && Workarounds.isAltSpaceLangSwitchNotPossible()) {
                    return true;
                }
                // fall through
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SYM:
                mMetaState = MyMetaKeyKeyListener.handleKeyDown(mMetaState, keyCode, event);
                break;
            case KeyEvent.KEYCODE_SPACE:
                // Alt+space (when the workaround allows it) and shift+space are consumed here and
                // never typed.
                if (event.isAltPressed() && !Workarounds.isAltSpaceLangSwitchNotPossible() || event.isShiftPressed()) {
                    return true;
                }
                // fall through
            default:
                if (!mConfig.getUseRepeatingKeys() &&
                        event.getRepeatCount() > 0) {
                    // Filter out auto-repeated key presses
                    return true;
                }
                if (event.isPrintingKey()) {
                    mMetaState = MyMetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
                }
                break;
            // Shares the camera-key setting: the focus key deletes one character instead of a
            // word.
            case KeyEvent.KEYCODE_FOCUS:
                if (shouldTranslateSpecialKeys && mConfig.useCameraKeyForBackspaceBackword()) {
                    handleDeleteLastCharacter(false);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_MENU:
                break;
            // The language switch key is consumed and does nothing else.
            case KeyEvent.KEYCODE_LANGUAGE_SWITCH:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the icon of the current keyboard's package, only in alphabet mode and unless
     * notifications are set to never. The switcher may still be null while onCreate runs.
     */
    private void notifyKeyboardChangeIfNeeded() {
        if (mKeyboardSwitcher != null && mKeyboardSwitcher.isAlphabetMode()
                && !mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_NEVER)) {
            mInputMethodManager.showStatusIcon(mImeToken, getCurrentKeyboard().getKeyboardContext().getPackageName(),
                    getCurrentKeyboard().getKeyboardIconResId());

        }
    }

    /**
     * @return The keyboard instance that should be currently visible to the user.
     */
    public KPlusKeyboard getCurrentKeyboard() {
        return mKeyboardSwitcher.getCurrentKeyboard();
    }

    /**
     * @return The KeyboardSwitcher instance in-use.
     */
    @Override
    public KeyboardSwitcher getKeyboardSwitcher() {
        return mKeyboardSwitcher;
    }

    /**
     * Volume keys that are not remapped fall through to the arrow cases. When the soft keyboard is
     * shown and shifted, arrow releases are resent with shift meta so the editor extends a
     * selection. Modifier releases update mMetaState and clear the meta flags the listener no
     * longer holds.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (!isInputViewShown()) {
                    return super.onKeyUp(keyCode, event);
                }

                // When remapped, the volume key's release only refreshes shift; the move itself
                // was sent on key down.
                if (mConfig.useVolumeKeyForLeftRight()) {
                    updateShiftKeyState(getCurrentInputEditorInfo());
                    return true;
                }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mInputView != null && mInputView.isShown()) {
                    if (mInputView.isShifted()) {
                        // Only the release is rebuilt with shift meta and sent to the editor, and
                        // the framework never sees it.
                        event = new KeyEvent(event.getDownTime(), event.getEventTime(),
                                event.getAction(), event.getKeyCode(),
                                event.getRepeatCount(), event.getDeviceId(), event.getScanCode(),
                                KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_ON);
                        final InputConnection ic = getCurrentInputConnection();
                        if (ic != null) {
                            ic.sendKeyEvent(event);
                        }
                        updateShiftKeyState(getCurrentInputEditorInfo());
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
            case KeyEvent.KEYCODE_SYM:
                mMetaState = MyMetaKeyKeyListener.handleKeyUp(mMetaState, keyCode, event);
                setInputConnectionMetaStateAsCurrentMetaKeyKeyListenerState();
                break;
        }
        handled = super.onKeyUp(keyCode, event);
        updateShiftKeyState(getCurrentInputEditorInfo());
        return handled;
    }

    /**
     * Clears the meta states of the InputConnection that are not set in the current
     * MyMetaKeyKeyListener state.
     */
    private void setInputConnectionMetaStateAsCurrentMetaKeyKeyListenerState() {
        final InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
            int clearStatesFlags = 0;
            if (MyMetaKeyKeyListener.getMetaState(mMetaState, KeyEvent.META_ALT_ON) == 0) {
                clearStatesFlags += KeyEvent.META_ALT_ON;
            }
            if (MyMetaKeyKeyListener.getMetaState(mMetaState, KeyEvent.META_SHIFT_ON) == 0) {
                clearStatesFlags += KeyEvent.META_SHIFT_ON;
            }
            if (MyMetaKeyKeyListener.getMetaState(mMetaState, KeyEvent.META_SYM_ON) == 0) {
                clearStatesFlags += KeyEvent.META_SYM_ON;
            }
            ic.clearMetaKeyStates(clearStatesFlags);
        }
    }


    /**
     * Drops any pending message 0 and queues a new one 150 ms later.
     */
    private void postUpdateShiftKeyState() {
        mHandler.removeMessages(0);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0), 150);
    }

    /**
     * Sets the view's shift from the editor's caps mode, a held shift key, caps lock and the
     * auto-space flag. It changes nothing right after a comma, in email/URL mode, while the
     * auto-comma state is on, outside alphabet mode, or without a connection, editor info or view.
     */
    public void updateShiftKeyState(EditorInfo attr) {

        if (lastKeyCode == 44 || modeEmailUrl || virgula) {
            return;
        }


        mHandler.removeMessages(0);
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null && attr != null && mKeyboardSwitcher.isAlphabetMode() && mInputView != null) {

            boolean isShifted = getCursorCapsMode(ic, attr) != 0;
            if (isShifted) {
                mShiftStartTime = SystemClock.elapsedRealtime();
            }
            // Any one source keeps shift on. For example, after an auto-inserted space shift stays
            // on even when the editor reports no caps mode.
            mInputView.setShifted(mShiftKeyState.isMomentary() || mCapsLock || isShifted || mJustAddedAutoSpace);
        }
    }

    /**
     * Returns 0 in email/URL mode, with auto-caps off, or when the editor's type is TYPE_NULL;
     * otherwise the editor's caps mode flags for the field's input type.
     */
    private int getCursorCapsMode(InputConnection ic, EditorInfo attr) {

        int caps = 0;
        EditorInfo ei = getCurrentInputEditorInfo();

        //prevent capitalized characters in forms
        if (modeEmailUrl || !mAutoCap) return caps;

        if (mAutoCap && ei != null && ei.inputType != InputType.TYPE_NULL) {
            caps = ic.getCursorCapsMode(attr.inputType);
        }
        return caps;
    }

    /**
     * When the setting is on, turns a space followed by a sentence separator before the cursor
     * into the separator followed by a space, so "word ." becomes "word. ". The edit is one batch,
     * and the space is marked as auto-added.
     */
    private void swapPunctuationAndSpace() {
        final InputConnection ic = getCurrentInputConnection();
        if (null == ic || !mConfig.shouldswapPunctuationAndSpace()) return;

        CharSequence lastTwo = ic.getTextBeforeCursor(2, 0);
        if (lastTwo != null && lastTwo.length() == 2
                && lastTwo.charAt(0) == ' ' && mSentenceSeparators.contains(lastTwo.charAt(1))) {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(2, 0);
            ic.commitText(lastTwo.charAt(1) + " ", 1);
            ic.endBatchEdit();
            updateShiftKeyState(getCurrentInputEditorInfo());
            mJustAddedAutoSpace = true;
            Log.d(TAG, "swapPunctuationAndSpace: YES");
        }
    }

    /**
     * The character just before the cursor as an int, or -1 with no connection, no text or any
     * failure in the read.
     */
    private int getLastKeyCode() {
        int key = -1;
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            try {
                key = ic.getTextBeforeCursor(1, 0).charAt(0);

            } catch (Exception e) {

            }
        }
        return key;
    }

    /**
     * The first of up to two characters before the cursor, or -1 on the same failures. With only
     * one character before the cursor, it returns that character.
     */
    private int getAntiLastKeyCode() {
        int key = -1;
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            try {
                key = ic.getTextBeforeCursor(2, 0).charAt(0);

            } catch (Exception e) {

            }
        }
        return key;
    }

    private void reswapPeriodAndSpace() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        CharSequence lastThree = ic.getTextBeforeCursor(3, 0);
        if (lastThree != null && lastThree.length() == 3
                && lastThree.charAt(0) == '.'
                && lastThree.charAt(1) == ' '
                && lastThree.charAt(2) == '.') {
            ic.beginBatchEdit();
            ic.deleteSurroundingText(3, 0);
            ic.commitText(".. ", 1);
            ic.endBatchEdit();
            updateShiftKeyState(getCurrentInputEditorInfo());
        }
    }

    /**
     * When the setting is on and the text ends in a letter or digit followed by two spaces, the
     * two spaces become ". ". For example, "ok  " becomes "ok. ". handleSeparator calls it after
     * each typed space.
     */
    private void doubleSpace() {

        if (mConfig.isDoubleSpaceChangesToPeriod()) {
            final InputConnection ic = getCurrentInputConnection();
            if (ic != null) {

                CharSequence lastThree = ic.getTextBeforeCursor(3, 0);
                if (lastThree != null && lastThree.length() == 3
                        && Character.isLetterOrDigit(lastThree.charAt(0))
                        && lastThree.charAt(1) == ' '
                        && lastThree.charAt(2) == ' ') {
                    ic.beginBatchEdit();
                    ic.deleteSurroundingText(2, 0);
                    ic.commitText(". ", 1);
                    ic.endBatchEdit();
                    updateShiftKeyState(getCurrentInputEditorInfo());
                    mJustAddedAutoSpace = true;
                }
            }
        }
    }


    /**
     * Deletes a single space before the cursor if there is one.
     */
    private void removeTrailingSpace() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {

            CharSequence lastOne = ic.getTextBeforeCursor(1, 0);

            if (lastOne != null && lastOne.length() == 1
                    && lastOne.charAt(0) == ' ') {
                ic.deleteSurroundingText(1, 0);
                spaceRemoved = true;
            }
        }
    }

    /**
     * Letter test delegated to the current keyboard. isWordSeparator is its negation, so whatever
     * the keyboard does not count as a word-start letter takes the separator path in onKey.
     */
    private boolean isAlphabet(int code) {
        return getCurrentKeyboard().isStartOfWordLetter((char) code);
    }

    /**
     * Opens a batch edit that onMultiTapEndeded closes, deletes the previous character of the
     * cycle, and restores the shift it was typed with, so the next character of the cycle replaces
     * it in one edit.
     */
    @Override
    public void onMultiTapStarted() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }
        handleDeleteLastCharacter(true);
        Log.d("MULTI_TAP", "STARTED");
        if (mInputView != null)
            mInputView.setShifted(mLastCharacterWasShifted);
    }

    @Override
    public void onMultiTapEndeded() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.endBatchEdit();
        }
    }

    /**
     * Reads the platform's config_showNavigationBar boolean by name; returns false when no such
     * resource exists.
     */
    public static boolean hasNavBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 ? resources.getBoolean(id) : false;
    }

    //handling text
    @Override
    public void onKey(int primaryCode, Keyboard.Key key, int multiTapIndex, int[] nearByKeyCodes, boolean fromUI) {
        // Central key handler called by the view, by gestures and by onSwipeLeft. After the
        // tutorial count, a switch on the code does the work. Afterwards an auto-space may follow
        // punctuation, and the code is stored as lastKeyCode for the next call.
        Log.d(TAG, "onKey " + primaryCode);

        long time1 = Calendar.getInstance().getTimeInMillis();

        // The first tutorial popup shows once the count is between 251 and 499 and the second from
        // 501. Each appears only once per service instance and only while its preference flag is
        // unset, and the flag is written as it shows.
        if (countKeysForSwipe) {

            keyCountSwipe++;

            boolean firstSeen = mPrefs.getBoolean("first_tutorial_seen", false);

            if (keyCountSwipe > 250 && keyCountSwipe < 500 && !firstSwipeShown && !firstSeen) {


                SwipeQwertyPopup popup = new SwipeQwertyPopup(getApplicationContext(), getCurrentInputConnection(), this, mKeyboardSwitcher);
                popup.setWidth(mInputView.getWidth());
                popup.setHeight(mInputView.getHeight());

                final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

                // Devices with both hardware back and home keys get the popup at the bottom edge;
                // others get it raised by 48 dp.
                if (hasHomeKey && hasBackKey) {
                    Log.d("HAS_MENU", "has permanent");
                    popup.showAtLocation(mInputView, Gravity.BOTTOM, 0, 0);

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("first_tutorial_seen", true);
                    editor.commit();

                } else {
                    Log.d("HAS_MENU", "not has permanent");
                    popup.showAtLocation(mInputView, Gravity.BOTTOM, 0, (int) Util.pxFromDp(this, 48.0f));
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("first_tutorial_seen", true);
                    editor.commit();

                }
                firstSwipeShown = true;
            }

            boolean secondSeen = mPrefs.getBoolean("second_tutorial_seen", false);

            if (keyCountSwipe > 500 && !secondSwipeShown && !secondSeen) {


                SwipeTabPopup popup = new SwipeTabPopup(getApplicationContext(), getCurrentInputConnection(), this, mKeyboardSwitcher);
                popup.setWidth(mInputView.getWidth());
                popup.setHeight(mInputView.getHeight());

                final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

                if (hasHomeKey && hasBackKey) {
                    Log.d("HAS_MENU", "has permanent");
                    popup.showAtLocation(mInputView, Gravity.BOTTOM, 0, 0);

                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("second_tutorial_seen", true);
                    editor.commit();

                } else {
                    Log.d("HAS_MENU", "not has permanent");
                    popup.showAtLocation(mInputView, Gravity.BOTTOM, 0, (int) Util.pxFromDp(this, 48.0f));
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean("second_tutorial_seen", true);
                    editor.commit();

                }
                secondSwipeShown = true;
            }

        }


        final InputConnection ic = getCurrentInputConnection();

        // Negative codes are the keyboard's function keys, named by the case comments. 9 sends a
        // tab, 27 an escape and 82 is ignored; every other code is typed text.
        switch (primaryCode) {

            // close the keyboard
            case -305:
                // All panel states are cleared and the popups closed before the keyboard hides, so
                // it reopens with none marked on.
                sNumbersState = 0;
                sQuickState = 0;
                sArrowsState = 0;
                sEmojiState = 0;
                hideEmoji();
                hideQuickSettings();

                handleClose();
                break;

            // quick settings
            case -304:
                // The other panels are cleared and handleQuick flips sQuickState.
                // toggleQuickSettings then shows or hides the popup, and on hiding it restores the
                // numbers or arrows flag from the switcher's mode.
                sNumbersState = 0;
                sArrowsState = 0;
                sEmojiState = 0;
                mInputView.invalidateAllKeys();

                handleQuick();

                hideEmoji();

                toggleQuickSettings();
                break;

            // arrows keyboard
            case -303: {
                // toggleArrows means the arrows layout was already the last quick keyboard and a
                // popup (emoji or quick settings) was marked on over it. The layout is then left
                // as it is: the popup is hidden and the keys are redrawn. For example,
                // lastKeyboard 4 with sEmojiState 2 gives toggleArrows true.
                boolean toggleArrows = false;

                if (lastKeyboard == 4 && (sEmojiState != 0 || sQuickState != 0)) {
                    toggleArrows = true;
                }

                lastKeyboard = 4;

                sQuickState = 0;
                sNumbersState = 0;
                sEmojiState = 0;

                // Text already selected when the arrows panel opens starts selection mode, with
                // the selection's start as the anchor.
                if (ic != null) {
                    try {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        int sStart = et.selectionStart;
                        int sEnd = et.selectionEnd;

                        if (sStart != sEnd) {
                            sSelectionMode = true;
                            // the selection's start is the anchor, as for the select key
                            selectionStart = sStart;

                        } else {
                            sSelectionMode = false;
                        }
                    } catch (Exception e) {
                        sSelectionMode = false;
                    }
                }

                handleArrows();

                hideQuickSettings();
                hideEmoji();
                if (!toggleArrows)
                    showArrows();

                if (toggleArrows) {
                    mInputView.invalidateAllKeys();
                } else {
                    // showArrows went through nextKeyboard, which set sArrowsState from the
                    // switcher. A 0 here means the arrows layout was toggled off, so the text
                    // layout becomes the last quick keyboard.
                    if (sArrowsState == 0)
                        lastKeyboard = 3;
                }

                break;
            }

            // emoji
            case -302:

                // handleEmoji flips sEmojiState, and showEmoji then shows the popup or hides it if
                // it was already showing.
                sQuickState = 0;
                sNumbersState = 0;
                sArrowsState = 0;
                hideQuickSettings();

                handleEmoji();
                mInputView.invalidateAllKeys();


                showEmoji();

                break;

            // numbers keyboard
            case -301: {
                // Same pattern as the arrows key: toggleNumbers skips the layout switch when the
                // numbers layout is under an open popup, and a 0 state after switching records the
                // text layout as the last one.
                boolean toggleNumbers = false;

                if (lastKeyboard == 2 && (sEmojiState != 0 || sQuickState != 0)) {
                    toggleNumbers = true;
                }

                lastKeyboard = 2;

                sQuickState = 0;
                sArrowsState = 0;
                sEmojiState = 0;

                handleNumbers();

                hideEmoji();
                hideQuickSettings();
                if (!toggleNumbers)
                    showNumeric();

                if (toggleNumbers) {
                    mInputView.invalidateAllKeys();
                } else {
                    if (sNumbersState == 0)
                        lastKeyboard = 3;
                }

                break;
            }

            // Themes management
            case -300:

                launchThemeManager();

                break;

            // symbols keyboard
            case -222: {
                // Same as the -2 symbols key: when the symbols layout is under an open popup, only
                // the popup closes and the keys are redrawn.
                boolean toggleSymbols = false;

                if (lastKeyboard == 1 && (sEmojiState != 0 || sQuickState != 0)) {
                    toggleSymbols = true;
                }

                lastKeyboard = 1;

                sQuickState = 0;
                sArrowsState = 0;
                sEmojiState = 0;
                sNumbersState = 0;

                hideEmoji();
                hideQuickSettings();
                if (!toggleSymbols)
                    nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Symbols);

                if (toggleSymbols) {
                    mInputView.invalidateAllKeys();
                }
                break;
            }

            case -201:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.OtherModeNumbers);
                break;

            case -120:
                hideQuickSettings();
                break;

            // condensed modes
            case -113:
            case -112:
            case -111:
            case -110:
                hideQuickSettings();
                // The code chooses the condense type. The current keyboard is condensed again and
                // set on the view so it is laid out anew.
                if (getCurrentKeyboard() != null && mInputView != null) {
                    mKeyboardInCondensedMode = CondenseType.fromKeyCode(primaryCode);
                    KPlusKeyboard kplusKeyboard = getCurrentKeyboard();
                    setKeyboardStuffBeforeSetToView(kplusKeyboard);
                    mInputView.setKeyboard(kplusKeyboard);
                }
                break;

            case -100:
                hideQuickSettings();
                break;

            // alphabet keyboard
            case -99:
                // Clears all panels. If the switcher asks for a popup, the keyboard picker opens;
                // otherwise the next alphabet keyboard is chosen.
                lastKeyboard = 3;
                sQuickState = 0;
                sArrowsState = 0;
                sEmojiState = 0;
                sNumbersState = 0;
                hideEmoji();
                hideQuickSettings();
                if (mKeyboardSwitcher.shouldPopupForLanguageSwitch()) {
                    showLanguageSelectionDialog();
                } else {
                    nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Alphabet);
                }
                break;

            case -98:
                hideQuickSettings();
                showLanguageSelectionDialog();
                break;

            case -97:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Any);
                break;

            case -96:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.PreviousAny);
                break;

            case -95:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.AnyInsideMode);
                break;

            case -94:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.OtherMode);
                break;

            // select
            case -31:
                // Toggles selection mode. Entering it makes the current selection start (normally
                // the caret) the anchor, and the view is redrawn after either change.
                if (ic != null) {
                    try {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        int selectionStart = et.selectionStart;
                        int selectionEnd = et.selectionEnd;

                        Log.d("CURSOR_POSITION", selectionStart + " " + selectionEnd);
                        if (sSelectionMode) {
                            sSelectionMode = false;
                            refreshKeyboardView();

                        } else {
                            // The local selectionStart hides the field, so the field is set
                            // through this.
                            this.selectionStart = selectionStart;
                            sSelectionMode = true;

                            refreshKeyboardView();
                        }
                    } catch (Exception e) {
                    }
                }
                break;

            // select all
            case -29:
                // Collapses to 0 and then selects from 0 to the length of the extracted text,
                // entering selection mode. The anchor field is not changed. A failure ends the
                // batch edit.
                if (ic != null) {
                    try {
                        ic.beginBatchEdit();
                        ic.setSelection(0, 0);
                        ic.setSelection(0, ic.getExtractedText(new ExtractedTextRequest(), 0).text.length());
                        ic.endBatchEdit();
                        sSelectionMode = true;
                        refreshKeyboardView();
                    } catch (Exception e) {
                        ic.endBatchEdit();

                    }
                }
                break;

            // paste
            case -28:

                // Pastes the keyboard's own clipboard (copiedTxt), not the system clipboard, and
                // moves the anchor to the end of the pasted text.
                if (copiedTxt != null && !copiedTxt.equals("") && ic != null) {
                    ic.beginBatchEdit();
                    ic.commitText(copiedTxt, 1);
                    ic.endBatchEdit();
                    if (ic != null) {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et == null)
                            break;
                        selectionStart = et.selectionEnd;
                    }
                }
                break;

            // cut
            case -27:
                // Acts only on a non-empty selection: keeps the selected text, deletes it through
                // handleDeleteLastCharacter, and moves the anchor to the new caret.
                if (ic != null) {
                    try {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et.selectionStart != et.selectionEnd) {
                            copiedTxt = ic.getSelectedText(0);
                            handleDeleteLastCharacter(false);
                            if (ic != null) {
                                et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                                selectionStart = et.selectionEnd;
                            }
                        }

                    } catch (Exception ignored) {

                    }


                }
                break;

            // copy
            case -26:
                if (ic != null) {
                    // Replaces the keyboard's clipboard with the selection; paste ignores a null
                    // or empty value.
                    copiedTxt = ic.getSelectedText(0);
                }
                break;

            // move to end of line
            case -25:
                // From API 11 a MOVE_END key event moves the caret. Earlier levels scan at most
                // 1024 characters after the cursor for a line break and place the caret there.
                if (Workarounds.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_MOVE_END);
                    if (sSelectionMode) {
                        if (ic != null) {
                            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                            if (et == null) {
                                // no extracted text from this editor: selection mode is left
                                sSelectionMode = false;
                                refreshKeyboardView();
                                break;
                            }
                            int sStart = et.selectionStart;
                            int sEnd = et.selectionEnd;
                            // Rebuilds the range between the anchor and the moved caret. For
                            // example, anchor 4 and a caret now at 20 select 4..20; a caret left
                            // of the anchor selects caret..anchor.
                            if (sEnd > selectionStart) {
                                ic.beginBatchEdit();
                                ic.setSelection(selectionStart, sEnd);
                                ic.endBatchEdit();
                            } else {
                                ic.beginBatchEdit();
                                ic.setSelection(sStart, selectionStart);

                                ic.endBatchEdit();
                            }
                        }
                    }


                } else {
                    if (ic != null) {
                        CharSequence textAfter = ic.getTextAfterCursor(1024, 0);
                        if (!TextUtils.isEmpty(textAfter)) {
                            int newPosition = 1; // start with one char forward
                            // The scan starts one character ahead and stops at the first line
                            // break. For example, "ab\ncd" after the cursor stops at 2, just
                            // before the break; with no break it ends at the text length.
                            while (newPosition < textAfter.length()) {
                                char chatAt = textAfter.charAt(newPosition);
                                if (chatAt == '\n' || chatAt == '\r') {
                                    break;
                                }
                                newPosition++;
                            }
                            if (newPosition > textAfter.length()) {
                                newPosition = textAfter.length();
                            }
                            try {
                                // The scan gave an offset relative to the cursor, so the length of
                                // all text before the cursor is added. For example, 10 characters
                                // before and a break 2 ahead give 12.
                                CharSequence textBefore = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                                if (!TextUtils.isEmpty(textBefore)) {
                                    newPosition += textBefore.length();
                                }
                                ic.setSelection(newPosition, newPosition);
                            } catch (Throwable e) {
                                Log.w(TAG, "Failed to getTextBeforeCursor.", e);
                            }
                        }
                        // Selection mode is handled after the move in the same way as on newer API
                        // levels.
                        if (sSelectionMode) {
                            if (ic != null) {
                                ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                                if (et == null) {
                                    sSelectionMode = false;
                                    refreshKeyboardView();
                                    break;
                                }
                                int sStart = et.selectionStart;
                                int sEnd = et.selectionEnd;
                                if (sEnd > selectionStart) {
                                    ic.beginBatchEdit();
                                    ic.setSelection(selectionStart, sEnd);
                                    ic.endBatchEdit();
                                } else {
                                    ic.beginBatchEdit();
                                    ic.setSelection(sStart, selectionStart);

                                    ic.endBatchEdit();
                                }
                            }
                        }
                    }
                }
                break;

            // move to start of line
            case -24:
                // From API 11 a MOVE_HOME key event moves the caret; in selection mode the range
                // is then rebuilt between the anchor and the caret.
                if (Workarounds.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_MOVE_HOME);
                    if (sSelectionMode) {
                        if (ic != null) {
                            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                            if (et == null) {
                                sSelectionMode = false;
                                refreshKeyboardView();
                                break;
                            }
                            int sStart = et.selectionStart;
                            int sEnd = et.selectionEnd;

                            if (sEnd > selectionStart) {
                                ic.beginBatchEdit();
                                ic.setSelection(selectionStart, sEnd);
                                ic.endBatchEdit();
                            } else {
                                ic.beginBatchEdit();
                                ic.setSelection(sStart, selectionStart);
                                ic.endBatchEdit();
                            }
                        }
                    }
                } else {
                    if (ic != null) {
                        CharSequence textBefore = ic.getTextBeforeCursor(1024, 0);
                        if (!TextUtils.isEmpty(textBefore)) {
                            // Scans back for the character just after a line break, starting one
                            // before the end. For example, "ab\ncd" before the cursor stops at 3,
                            // the start of "cd"; "ab\n" skips the break it ends with and reaches
                            // 0.
                            int newPosition = textBefore.length() - 1; // start with one char backward
                            while (newPosition > 0) {
                                char chatAt = textBefore.charAt(newPosition - 1);
                                if (chatAt == '\n' || chatAt == '\r') {
                                    break;
                                }
                                newPosition--;
                            }
                            if (newPosition < 0) {
                                newPosition = 0;
                            }
                            ic.setSelection(newPosition, newPosition);
                        }
                    }
                    if (sSelectionMode) {
                        if (ic != null) {
                            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                            if (et == null) {
                                sSelectionMode = false;
                                refreshKeyboardView();
                                break;
                            }
                            int sStart = et.selectionStart;
                            int sEnd = et.selectionEnd;

                            if (sEnd > selectionStart) {
                                ic.beginBatchEdit();
                                ic.setSelection(selectionStart, sEnd);
                                ic.endBatchEdit();
                            } else {
                                ic.beginBatchEdit();
                                ic.setSelection(sStart, selectionStart);
                                ic.endBatchEdit();
                            }
                        }
                    }

                }


                break;

            // down
            case -23:
                // In selection mode the caret collapses to the end of the selection farther from
                // the anchor, DPAD_DOWN is sent so the editor moves it a line, and 30 ms later the
                // range is rebuilt between the anchor and the new caret. For example, anchor 5 and
                // selection 5..9 collapse to 9 first.
                if (sSelectionMode) {
                    if (ic != null) {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et == null) {
                            sSelectionMode = false;
                            refreshKeyboardView();
                            break;
                        }
                        int sStart = et.selectionStart;
                        int sEnd = et.selectionEnd;
                        if (sStart == sEnd) {
                            selectionStart = sStart;
                        }
                        ic.beginBatchEdit();

                        if (sStart < selectionStart) {
                            ic.setSelection(sStart, sStart);
                        } else {
                            ic.setSelection(sEnd, sEnd);
                        }
                        ic.endBatchEdit();
                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);

                        // Runs after a delay so the editor has handled the key event before the
                        // new caret is read. Any failure in this step, such as missing extracted
                        // text, leaves selection mode.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ic.beginBatchEdit();
                                    ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);

                                    int sStart = et.selectionStart;
                                    if (sStart > selectionStart) {
                                        ic.setSelection(selectionStart, et.selectionStart);
                                    } else {
                                        ic.setSelection(et.selectionStart, selectionStart);
                                    }
                                    ic.endBatchEdit();
                                } catch (Exception ignored) {
                                    sSelectionMode = false;
                                    refreshKeyboardView();
                                }
                            }
                        }, 30);
                    }
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
                }


                break;

            // up
            case -22:
                // Mirrors the down key with DPAD_UP: collapse away from the anchor, send the key,
                // then rebuild the range 30 ms later.
                if (sSelectionMode) {
                    if (ic != null) {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et == null) {
                            sSelectionMode = false;
                            refreshKeyboardView();
                            break;
                        }
                        int sStart = et.selectionStart;
                        int sEnd = et.selectionEnd;
                        if (sStart == sEnd) {
                            selectionStart = sStart;
                        }

                        ic.beginBatchEdit();

                        if (sStart < selectionStart) {
                            ic.setSelection(sStart, sStart);
                        } else {
                            ic.setSelection(sEnd, sEnd);
                        }
                        ic.endBatchEdit();

                        sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ic.beginBatchEdit();
                                    ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                                    int sStart = et.selectionStart;
                                    if (sStart > selectionStart) {
                                        ic.setSelection(selectionStart, et.selectionStart);
                                    } else {
                                        ic.setSelection(et.selectionStart, selectionStart);
                                    }
                                    ic.endBatchEdit();
                                } catch (Exception ignored) {
                                    sSelectionMode = false;
                                    refreshKeyboardView();
                                }
                            }
                        }, 30);

                    }
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
                }
                break;

            // right
            case -21:
                // Moves the free end one step right. Right of the anchor, the end grows; a
                // collapsed caret first becomes the anchor; left of the anchor, the start shrinks.
                // For example, anchor 5 and selection 2..5 become 3..5, and anchor 5 with
                // selection 5..7 becomes 5..8.
                if (sSelectionMode) {
                    if (ic != null) {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et == null) {
                            sSelectionMode = false;
                            refreshKeyboardView();
                            break;
                        }
                        int sStart = et.selectionStart;
                        int sEnd = et.selectionEnd;

                        if (sEnd > selectionStart) {
                            ic.beginBatchEdit();
                            ic.setSelection(selectionStart, sEnd + 1);
                            ic.endBatchEdit();
                        } else {
                            if (sStart == sEnd) {
                                ic.beginBatchEdit();
                                selectionStart = sStart;
                                ic.setSelection(selectionStart, sEnd + 1);
                                ic.endBatchEdit();
                            } else {
                                ic.beginBatchEdit();
                                ic.setSelection(sStart + 1, selectionStart);
                                ic.endBatchEdit();
                            }
                        }
                    }
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
                break;

            // left
            case -20:
                // Moves the free end one step left, clamped at 0, in the mirror image of the right
                // key.
                if (sSelectionMode) {
                    if (ic != null) {
                        ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                        if (et == null) {
                            sSelectionMode = false;
                            refreshKeyboardView();
                            break;
                        }
                        int sStart = et.selectionStart;
                        int sEnd = et.selectionEnd;
                        Log.d("SELECTION", sStart + " - " + sEnd + " begin");
                        if (sStart < selectionStart) {
                            ic.beginBatchEdit();
                            ic.setSelection(((sStart - 1 >= 0) ? (sStart - 1) : 0), selectionStart);
                            // onUpdateSelection is called directly with the new range, so mWord's
                            // cursor and the shift state follow at once instead of waiting for the
                            // editor's callback.
                            onUpdateSelection(sStart, sEnd, ((sStart - 1 >= 0) ? (sStart - 1) : 0), sEnd, -1, -1);
                            ic.endBatchEdit();
                            Log.d("SELECTION", ((sStart - 1 >= 0) ? (sStart - 1) : 0) + " - " + selectionStart + " end");
                        } else {
                            if (sStart == sEnd) {
                                ic.beginBatchEdit();
                                ic.setSelection(((sStart - 1 >= 0) ? (sStart - 1) : 0), selectionStart);
                                onUpdateSelection(sStart, sEnd, ((sStart - 1 >= 0) ? (sStart - 1) : 0), selectionStart, -1, -1);
                                ic.endBatchEdit();

                            } else {
                                // The caret end moves left, so mWord's cursor is moved with it.
                                mWord.setGlobalCursorPosition(sEnd - 1);
                                ic.beginBatchEdit();
                                ic.setSelection(selectionStart, sEnd - 1);
                                onUpdateSelection(sStart, sEnd, selectionStart, sEnd - 1, -1, -1);
                                ic.endBatchEdit();
                                Log.d("SELECTION", selectionStart + " - " + (sEnd - 1) + " end");
                            }
                        }
                    }
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
                }

                // Starts hold-to-repeat: any pending run is cancelled so repeats do not stack, and
                // the runnable first fires 500 ms from now.
                sendMultiArrowLeft = true;
                mArrowLeftHandler.removeCallbacks(mArrowLeftRunnable);
                mArrowLeftHandler.postDelayed(mArrowLeftRunnable, 500);

                break;

            // clear last word
            case -15:
                // Moves the caret to the end of the extracted text and deletes from its last space
                // to the end, the space included. For example, "one two" loses " two", leaving
                // "one"; with no space the whole text is deleted.
                Log.d("CLEAR_WORD", "clear_word_pressed");
                if (ic != null) {
                    try {
                        ic.beginBatchEdit();
                        String text = ic.getExtractedText(new ExtractedTextRequest(), 0).text.toString();
                        int startPosition = 0;
                        int endPosition = text.length();
                        for (int i = text.length() - 1; i >= 0; i--) {
                            if (text.charAt(i) == ' ') {
                                startPosition = i;
                                break;
                            }
                        }
                        ic.setSelection(endPosition, endPosition);
                        ic.deleteSurroundingText(endPosition - startPosition, 0);
                        ic.endBatchEdit();
                        sSelectionMode = false;
                        refreshKeyboardView();
                    } catch (Exception e) {
                        ic.endBatchEdit();
                    }
                }
                break;

            // clear all text
            case -13:
                // Places the caret at 0 and deletes up to Integer.MAX_VALUE characters on each
                // side, which removes all text.
                if (ic != null) {
                    ic.beginBatchEdit();
                    ic.setSelection(0, 0);
                    ic.deleteSurroundingText(Integer.MAX_VALUE, Integer.MAX_VALUE);
                    ic.endBatchEdit();
                    sSelectionMode = false;
                    refreshKeyboardView();
                }
                break;

            // paste from system clipboard
            case -12: {
                // Reads the system clipboard through the app's device-specific helper and types it
                // through onText, so a single delete can remove it again.
                CharSequence clipboardText = KPlusApp.getFrankenRobot()
                        .embody(new Clipboard.ClipboardDiagram(getApplicationContext())).getText();
                if (!TextUtils.isEmpty(clipboardText)) {
                    onText(clipboardText);
                }
                break;
            }

            // control
            case -11:
                // With distinct multitouch, onPress has already toggled control, so onKey toggles
                // it only for views without it or for codes not sent by the view, such as gesture
                // keys.
                if (!mDistinctMultiTouch || !fromUI) {
                    handleControl(false);
                }
                break;

            // domain
            case -9:
                hideQuickSettings();
                // Typed through onText, so one delete removes the whole domain text.
                onText(mConfig.getDomainText());
                break;

            case -8:
                hideQuickSettings();
                nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Symbols2);
                break;

            // backword
            case -7:
                if (ic != null) handleBackword(ic);
                break;

            case -6:
                hideQuickSettings();
                nextAlterKeyboard(getCurrentInputEditorInfo());
                break;

            // delete
            case -5:
                // In Hangul mode backspace edits the composing syllable. Otherwise, with shift on
                // but not locked, and either shift held down (distinct multitouch) or the backword
                // setting on, a whole word is deleted; else a single character.
                if (mKeyboardSwitcher.isHangulMode()) {
                    handleBackspace();
                } else if (ic != null) {
                    if (mInputView != null && mInputView.isShifted() &&
                            !mInputView.getKeyboard().isShiftLocked() &&
                            (mDistinctMultiTouch && mShiftKeyState.isMomentary()
                                    || mConfig.useBackword())) {
                        handleBackword(ic);
                    } else {
                        handleDeleteLastCharacter(false /* delete just one character */);
                    }
                }
                break;

            // close
            case -3:
                hideQuickSettings();
                // The close key does nothing while the keyboard picker dialog is showing.
                if (mOptionsDialog == null || !mOptionsDialog.isShowing()) {
                    handleClose();
                }
                break;

            // symbols keyboard
            case -2: {
                boolean toggleSymbols = false;

                if (lastKeyboard == 1 && (sEmojiState != 0 || sQuickState != 0)) {
                    toggleSymbols = true;
                }

                lastKeyboard = 1;

                sQuickState = 0;
                sArrowsState = 0;
                sEmojiState = 0;
                sNumbersState = 0;


                hideEmoji();
                hideQuickSettings();
                if (!toggleSymbols)
                    nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Symbols);
                if (toggleSymbols) {
                    mInputView.invalidateAllKeys();
                }
                break;
            }

            // shift
            case -1:
                if (!mDistinctMultiTouch || !fromUI) {
                    handleShift(false);
                }
                break;

            case 9:
                // 9 is the tab character.
                sendTab();
                break;

            case 27:
                sendEscape();
                break;

            case 82:
                break;

            default:
                // Non-letters take the separator path, Hangul or plain; letters go through control
                // mapping, Hangul composing or plain character handling.
                if (isWordSeparator(primaryCode)) {
                    if (mKeyboardSwitcher.isHangulMode()) {
                        handleSeparatorHangul(primaryCode);
                    } else {
                        handleSeparator(primaryCode);
                    }
                } else {
                    // Only printable ASCII 32..126 is mapped. For example, 'c' (99) & 0x1f gives
                    // 3, and 'i' (105) gives 9, which is sent as a real tab instead.
                    if (mInputView != null && mInputView.isControl() && primaryCode >= 32 && primaryCode < 127) {
                        // Ctrl+<some letter>: maps the key value of A/a to 1, etc.
                        int localCode = primaryCode & 0x1f;
                        Log.d(TAG, "CONTROL state: Char was " + primaryCode + " and now it is " + localCode);
                        if (localCode == 9) { //TAB
                            sendTab();
                        } else {
                            ic.commitText(Character.toString((char) localCode), 1);
                        }
                    } else if (mKeyboardSwitcher.isHangulMode()) {
                        handleHangul(primaryCode, key, multiTapIndex, nearByKeyCodes);
                    } else {
                        handleCharacter(primaryCode, key, multiTapIndex, nearByKeyCodes);
                    }
                    // A typed letter ends the auto-space state, so shift stops being forced on.
                    mJustAddedAutoSpace = false;
                }

                // In selection mode the anchor moves to the caret after the typed text.
                if (sSelectionMode) {
                    if (ic != null) {
                        try {
                            ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(), 0);
                            selectionStart = et.selectionEnd;
                        } catch (Exception e) {
                        }
                    }
                }

                //quick keyboards
                if (mKeyboardSwitcher.isKeyCodeRequireSwitchingToAlphabet(primaryCode)) {

                    // The switcher reports codes after which the layout returns to the alphabet;
                    // all panel states are then cleared. This calls the switcher directly, so the
                    // separators and shift are not refreshed as nextKeyboard would refresh them.
                    lastKeyboard = 3;
                    sQuickState = 0;
                    sArrowsState = 0;
                    sEmojiState = 0;
                    sNumbersState = 0;

                    mKeyboardSwitcher.nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Alphabet);
                }
                break;
        }

        //auto insert space after punctuation
        if (KPlusApp.getConfig().getAutoSpace()
                && !modeEmailUrl
                && (primaryCode == '!'
                || primaryCode == ','
                || primaryCode == '.'
                || primaryCode == '?'
                || primaryCode == ':'
                || primaryCode == ';')
                && !Character.isDigit(getAntiLastKeyCode())) {
            // Auto-space: after ! , . ? : ; with the setting on and outside email/URL mode, a
            // space follows unless the character two back is a digit. The key was already sent, so
            // that character is the one before the punctuation; for example, "3." gets no space,
            // keeping "3.5" whole.
            sendSpace();
            mJustAddedAutoSpace = true;
        }

        // Read by the next updateShiftKeyState to skip shifting right after a comma.
        lastKeyCode = primaryCode;

        long time2 = Calendar.getInstance().getTimeInMillis();

        Log.d("RECORD", (time2 - time1) + "");
    }

    /**
     * True only for the three listed packages, and only when the editor's input type is TYPE_NULL.
     */
    private boolean isConnectbot() {
        EditorInfo ei = getCurrentInputEditorInfo();
        String pkg = ei.packageName;
        return (pkg.equalsIgnoreCase("org.connectbot") || pkg.equalsIgnoreCase("org.woltage.irssiconnectbot") || pkg.equalsIgnoreCase("com.pslib.connectbot"))
                && ei.inputType == InputType.TYPE_NULL;
    }

    private void sendTab() {
        final InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
            // Connectbot gets DPAD_CENTER followed by I instead of a TAB key event.
            boolean tabHack = isConnectbot();
            if (tabHack) {
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));

            } else {

                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
            }
        }
    }

    private void sendEscape() {
        final InputConnection ic = getCurrentInputConnection();
        if (null != ic) {
            // Connectbot gets the ESC character instead of an ESCAPE key event.
            if (isConnectbot()) {
                sendKeyChar((char) 27); //ESCAPE
            } else {

                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
            }
        }
    }

    /**
     * Public so that code setting a keyboard on the view can apply the current condense type
     * first, as the condensed-mode keys do.
     */
    public void setKeyboardStuffBeforeSetToView(KPlusKeyboard kplusKeyboard) {
        kplusKeyboard.setCondensedKeys(mKeyboardInCondensedMode);
    }

    /**
     * Lists the enabled keyboards by name, keeping their ids in a parallel array at the same
     * index. Choosing one switches to that alphabet keyboard by id and runs the same follow-up as
     * any switch. The dialog is attached to the keyboard view's window token, because a service
     * has no activity window to host it.
     */
    private void showLanguageSelectionDialog() {
        final KeyboardAddOnAndBuilder[] builders = mKeyboardSwitcher.getEnabledKeyboardsBuilders();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(getResources().getString(R.string.select_keyboard_popup_title));

        builder.setNegativeButton(android.R.string.cancel, null);
        final ArrayList<CharSequence> keyboardsIds = new ArrayList<CharSequence>();
        final ArrayList<CharSequence> keyboards = new ArrayList<CharSequence>();
        for (KeyboardAddOnAndBuilder keyboardBuilder : builders) {
            keyboardsIds.add(keyboardBuilder.getId());
            String name = keyboardBuilder.getName();
            keyboards.add(name);
        }
        final CharSequence[] ids = new CharSequence[keyboardsIds.size()];
        final CharSequence[] items = new CharSequence[keyboards.size()];
        keyboardsIds.toArray(ids);
        keyboards.toArray(items);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int position) {
                di.dismiss();
                // Any index outside the list is treated as a cancel.
                if (position >= 0 && position < items.length) {
                    CharSequence id = ids[position];
                    Log.d(TAG, "User selected " + items[position] + " with id " + id);
                    final EditorInfo currentEditorInfo = getCurrentInputEditorInfo();
                    final KPlusKeyboard kplusKeyboard = mKeyboardSwitcher.nextAlphabetKeyboard(currentEditorInfo, id.toString());
                    setKeyboardFinalStuff(currentEditorInfo, KeyboardSwitcher.NextKeyboardType.Alphabet, kplusKeyboard);
                } else {
                    Log.d(TAG, "Keyboard selection popup canceled");
                }
            }
        });

        mOptionsDialog = builder.create();
        Window window = mOptionsDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.token = mInputView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mOptionsDialog.show();

    }

    @Override
    public void onText(CharSequence text) {
        Log.d(TAG, "onText: '" + text + "'");
        final InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.beginBatchEdit();
        ic.commitText(text, 1);
        ic.endBatchEdit();
        updateShiftKeyState(getCurrentInputEditorInfo());
        mJustAddedAutoSpace = false;
        mJustAddOnText = text;
    }

    // deletes the text added by the last onText call, if it is still right before the cursor
    private boolean performOnTextDeletion(InputConnection ic) {
        // Deletes only when the text before the cursor still equals the stored string exactly.
        // Either way the string is forgotten, so this works at most once per onText.
        if (mJustAddOnText != null && ic != null) {
            final CharSequence onTextText = mJustAddOnText;
            mJustAddOnText = null;
            final int onTextLength = onTextText.length();
            Log.d(TAG, "Deleting the entire 'onText' input " + onTextText);
            CharSequence cs = ic.getTextBeforeCursor(onTextLength, 0);
            if (onTextText.equals(cs)) {
                ic.deleteSurroundingText(onTextLength, 0);
                postUpdateShiftKeyState();
                return true;
            }
        }
        return false;
    }

    /**
     * Every non-letter stops backword, digits and punctuation included.
     */
    private static boolean isBackwordStopChar(int c) {
        return !Character.isLetter(c);
    }

    /**
     * Deletes back to the start of the current run of letters, reading at most 128 characters. For
     * example, "say hello" stops at the space (3) and deletes 9 - 3 = 6 characters, " hello";
     * "hello " deletes only the space; "hello" deletes all 5, because index 0 is never tested.
     */
    private void handleBackword(InputConnection ic) {
        if (ic == null) {
            return;
        }

        if (performOnTextDeletion(ic))
            return;

        CharSequence cs = ic.getTextBeforeCursor(128, 0);
        if (TextUtils.isEmpty(cs)) {
            return;
        }
        final int inputLength = cs.length();
        int idx = inputLength - 1;
        while (idx > 0 && !isBackwordStopChar(cs.charAt(idx))) {
            idx--;
        }
        ic.deleteSurroundingText(inputLength - idx, 0);
        postUpdateShiftKeyState();
    }

    /**
     * Normal deletes first try to remove the last onText string whole, and otherwise send a DEL
     * key event. For multi-tap, the previous character is deleted through the connection when
     * there is one, and DEL is sent only when nothing is before the cursor.
     */
    public void handleDeleteLastCharacter(boolean forMultitap) {
        InputConnection ic = getCurrentInputConnection();

        if (!forMultitap && performOnTextDeletion(ic))
            return;

        if (!forMultitap) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        } else {
            final CharSequence beforeText = ic == null ? null : ic.getTextBeforeCursor(1, 0);
            final int textLengthBeforeDelete = TextUtils.isEmpty(beforeText) ? 0 : beforeText.length();
            if (textLengthBeforeDelete > 0)
                ic.deleteSurroundingText(1, 0);
            else
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    /**
     * reset forces control off; otherwise control is flipped.
     */
    private void handleControl(boolean reset) {
        if (mInputView == null)
            return;
        if (reset) {
            mInputView.setControl(false);
        } else {
            mInputView.setControl(!mInputView.isControl());
        }
    }

    /**
     * reset turns shift off. Otherwise: unshifted becomes shifted and timing starts; locked turns
     * off; shifted and tapped again within the multi-tap timeout locks caps; shifted after the
     * timeout turns off. Only the within-timeout case sets caps lock, and the lock shown on the
     * view always equals mCapsLock afterwards.
     */
    private void handleShift(boolean reset) {
        mHandler.removeMessages(0);

        if (mInputView != null && mKeyboardSwitcher.isAlphabetMode()) {
            final boolean caps;
            if (reset) {
                mInputView.setShifted(false);
                caps = false;
            } else if (!mInputView.isShifted()) {
                mShiftStartTime = SystemClock.elapsedRealtime();
                mInputView.setShifted(true);
                caps = false;
            } else if (mInputView.isShiftLocked()) {
                mInputView.setShifted(false);
                caps = false;
            } else if ((SystemClock.elapsedRealtime() - mShiftStartTime) < mConfig.getMultiTapTimeout()) {
                Log.d(TAG, "handleShift: current keyboard is shifted, within multi-tap period.");
                mInputView.setShifted(true);
                caps = true;
            } else {
                Log.d(TAG, "handleShift: current keyboard is shifted, not within multi-tap period.");
                mInputView.setShifted(false);
                caps = false;
            }
            mCapsLock = caps;
            mInputView.setShiftLocked(mCapsLock);
        }
    }

    /**
     * Each of these four flips its own state between 0 and 2 and zeroes the other three.
     */
    private void handleArrows() {
        if (sArrowsState == 2) {
            sArrowsState = 0;
        } else {
            sArrowsState = 2;
        }
        sQuickState = 0;
        sNumbersState = 0;
        sEmojiState = 0;
    }

    private void handleNumbers() {
        if (sNumbersState == 2) {
            sNumbersState = 0;
        } else {
            sNumbersState = 2;
        }
        sQuickState = 0;
        sArrowsState = 0;
        sEmojiState = 0;
    }

    private void handleQuick() {
        if (sQuickState == 2) {
            sQuickState = 0;
        } else {
            sQuickState = 2;
        }
        sNumbersState = 0;
        sArrowsState = 0;
        sEmojiState = 0;
    }

    private void handleEmoji() {
        if (sEmojiState == 2) {
            sEmojiState = 0;
        } else {
            sEmojiState = 2;
        }
        sNumbersState = 0;
        sArrowsState = 0;
        sQuickState = 0;
    }

    private void handleCharacter(int primaryCode, Keyboard.Key key, int multiTapIndex, int[] nearByKeyCodes) {
        // A letter typed away from any word starts afresh: composing text, the Hangul composer and
        // mWord are cleared.
        if (isAlphabet(primaryCode) && !isCursorTouchingWord()) {
            mComposing.setLength(0);
            mHim.clear();
            mWord.reset();
        }

        mLastCharacterWasShifted = mInputView != null && mInputView.isShifted();

        final int primaryCodeForShow;
        // When shifted, the character is the key's shifted code at the multi-tap index if the key
        // has one, else toUpperCase of the code; shiftedLayoutCode may then replace it. For
        // example, 'a' with no shifted codes is sent as 'A'.
        if (mInputView != null && mInputView.isShifted()) {
            int shifted;
            if (key != null && key instanceof KPlusKeyboard.AnyKey) {
                KPlusKeyboard.AnyKey anyKey = (KPlusKeyboard.AnyKey) key;
                int[] shiftCodes = anyKey.shiftedCodes;
                shifted = shiftCodes != null && shiftCodes.length > multiTapIndex
                        ? shiftCodes[multiTapIndex] : Character.toUpperCase(primaryCode);
            } else {
                shifted = Character.toUpperCase(primaryCode);
            }
            primaryCodeForShow = shiftedLayoutCode(primaryCode, shifted);
        } else {
            primaryCodeForShow = primaryCode;
        }

        sendKeyChar((char) primaryCodeForShow);
    }

    // shifted values of the Korean double consonants and the Thai layout keys
    private static int shiftedLayoutCode(int primaryCode, int shifted) {
        // Each test is on primaryCode, not on the running result, so a mapped value is never
        // mapped again; codes not listed keep the incoming shifted value.
        if (primaryCode == 12610) shifted = 12611;
        if (primaryCode == 12616) shifted = 12617;
        if (primaryCode == 12599) shifted = 12600;
        if (primaryCode == 12593) shifted = 12594;
        if (primaryCode == 12613) shifted = 12614;
        if (primaryCode == 12624) shifted = 12626;
        if (primaryCode == 12628) shifted = 12630;
        if (primaryCode == 3653) shifted = 43;
        if (primaryCode == 47) shifted = 3665;
        if (primaryCode == 95) shifted = 3666;
        if (primaryCode == 3616) shifted = 3667;
        if (primaryCode == 3606) shifted = 3668;
        if (primaryCode == 3640) shifted = 3641;
        if (primaryCode == 3638) shifted = 3647;
        if (primaryCode == 3588) shifted = 3669;
        if (primaryCode == 3605) shifted = 3670;
        if (primaryCode == 3592) shifted = 3671;
        if (primaryCode == 3586) shifted = 3672;
        if (primaryCode == 3594) shifted = 3673;
        if (primaryCode == 3654) shifted = 3664;
        if (primaryCode == 3652) shifted = 34;
        if (primaryCode == 3635) shifted = 3598;
        if (primaryCode == 3614) shifted = 3601;
        if (primaryCode == 3632) shifted = 3608;
        if (primaryCode == 3619) shifted = 3603;
        if (primaryCode == 3609) shifted = 3631;
        if (primaryCode == 3618) shifted = 3597;
        if (primaryCode == 3610) shifted = 3600;
        if (primaryCode == 3621) shifted = 44;
        if (primaryCode == 3615) shifted = 3620;
        if (primaryCode == 3627) shifted = 3590;
        if (primaryCode == 3585) shifted = 3599;
        if (primaryCode == 3604) shifted = 3650;
        if (primaryCode == 3648) shifted = 3596;
        if (primaryCode == 3634) shifted = 3625;
        if (primaryCode == 3626) shifted = 3624;
        if (primaryCode == 3623) shifted = 3595;
        if (primaryCode == 3591) shifted = 46;
        if (primaryCode == 3587) shifted = 3589;
        if (primaryCode == 3612) shifted = 3613;
        if (primaryCode == 3611) shifted = 3622;
        if (primaryCode == 3649) shifted = 3593;
        if (primaryCode == 3629) shifted = 3630;
        if (primaryCode == 3607) shifted = 3674;
        if (primaryCode == 3617) shifted = 3602;
        if (primaryCode == 3651) shifted = 3628;
        if (primaryCode == 3613) shifted = 3620;
        return shifted;
    }

    /**
     * Commits any pending Hangul composing text as final and clears the composer; with nothing
     * composing it does nothing.
     */
    private void commitTyped(InputConnection inputConnection) {
        if (mComposing.length() > 0) {
            if (inputConnection != null) {
                inputConnection.commitText(mComposing, 1);
            }
            mComposing.setLength(0);
            mHim.clear();
        }
    }

    /**
     * Finishes the composing syllable before the separator is typed, then lets TextEntryState
     * decide whether punctuation after a space should be swapped; enter (10) never swaps.
     */
    private void handleSeparatorHangul(int primaryCode) {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }
        commitTyped(ic);
        sendKeyChar((char) primaryCode);
        TextEntryState.typedCharacter((char) primaryCode, true);
        if (TextEntryState.getState() == TextEntryState.STATE_PUNCTUATION_AFTER_SPACE && primaryCode != 10) {
            swapPunctuationAndSpace();
        }
        updateShiftKeyState(getCurrentInputEditorInfo());
        if (ic != null) {
            ic.endBatchEdit();
        }
    }

    /**
     * Types a non-letter inside one batch edit with the auto-space and auto-comma rules. The order
     * matters: a trailing auto space is removed before the character is sent, the double-space
     * check runs after a space is sent, and a bracket gets its space back after it.
     */
    private void handleSeparator(int primaryCode) {
        Log.d(TAG, "handleSeparator: " + primaryCode);

        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();
        }

        // Enter ends the auto-comma state, so shift can follow the new line.
        if (primaryCode == 10) {
            virgula = false;
        }

        boolean addSpaceBack = false;
        if (KPlusApp.getConfig().getAutoSpace() && !modeEmailUrl) {
            // A comma turns on the auto-comma state and any other non-space ends it. A space keeps
            // it, so the auto-space after a comma does not re-enable auto-caps.
            if (primaryCode == 44) {
                virgula = true;
            } else if (primaryCode != 32) {
                virgula = false;
            }
            // If the text ends in a space that follows punctuation, a bracket or a digit, and
            // punctuation is typed now, that space is removed first. This stops auto-inserted spaces from
            // piling up before punctuation, for example "hi, " then "." gives "hi,.".
            if (getLastKeyCode() == 32) {
                int key = getAntiLastKeyCode();
                if ((key == 33 || key == 44 || key == 46 || key == 63 || key == 41 || key == 40 || key == 58
                        || key == 59 || TextUtils.isDigitsOnly("" + (char) key))
                        && (primaryCode == 33 || primaryCode == 44 || primaryCode == 46 || primaryCode == 63
                        || primaryCode == 41 || primaryCode == 40 || primaryCode == 58 || primaryCode == 59)) {
                    removeTrailingSpace();
                    // A bracket typed after such a space gets a space back after it. For example,
                    // "a, " then "(" gives "a,( ".
                    if (primaryCode == 41 || primaryCode == 40) {
                        addSpaceBack = true;
                    }
                    mJustAddedAutoSpace = false;
                }
            }
        }

        // shifted Thai separators
        if (mPrefs.getString(getString(R.string.settings_key_keyboard_language_key), "English").equals("Thai")) {
            if (primaryCode == 47 && mInputView.isShifted()) {
                primaryCode = 3665;
            }
            if (primaryCode == 95 && mInputView.isShifted()) {
                primaryCode = 3666;
            }
            if (primaryCode == 3640 && mInputView.isShifted()) {
                primaryCode = 3641;
            }
            if (primaryCode == 3638 && mInputView.isShifted()) {
                primaryCode = 3647;
            }
            if (primaryCode == 3633 && mInputView.isShifted()) {
                primaryCode = 3661;
            }
            if (primaryCode == 3637 && mInputView.isShifted()) {
                primaryCode = 3658;
            }
            if (primaryCode == 3657 && mInputView.isShifted()) {
                primaryCode = 3655;
            }
            if (primaryCode == 3656 && mInputView.isShifted()) {
                primaryCode = 3659;
            }
            if (primaryCode == 3636 && mInputView.isShifted()) {
                primaryCode = 3642;
            }
            if (primaryCode == 3639 && mInputView.isShifted()) {
                primaryCode = 3660;
            }
        }

        sendKeyChar((char) primaryCode);
        // After a space, two spaces following a letter or digit may become ". ".
        if (primaryCode == 32) doubleSpace();

        if (addSpaceBack) {
            sendSpace();
            mJustAddedAutoSpace = true;
        }

        // Shift is not recomputed after a comma or while the auto-comma state is on.
        if (primaryCode != 44 && !virgula) {
            updateShiftKeyState(getCurrentInputEditorInfo());
        }

        if (ic != null) {
            ic.endBatchEdit();
        }
    }

    /**
     * The view may consume the close by returning false from closing(); only otherwise is the
     * keyboard window hidden.
     */
    private void handleClose() {
        boolean closeSelf = true;
        if (mInputView != null)
            closeSelf = mInputView.closing();

        if (closeSelf) {
            requestHideSelf(0);
        }
    }

    public boolean isWordSeparator(int code) {
        return !isAlphabet(code);
    }

    private void sendSpace() {
        sendKeyChar(' ');
    }

    public boolean preferCapitalization() {
        return mWord.isFirstCharCapitalized();
    }

    /**
     * Only logs around the switcher call. Unlike nextKeyboard, it refreshes neither the
     * separators, the shift state nor the panel flags.
     */
    private void nextAlterKeyboard(EditorInfo currentEditorInfo) {
        Log.d(TAG, "nextAlterKeyboard: currentEditorInfo.inputType=" + currentEditorInfo.inputType);

        if (getCurrentKeyboard() == null) {
            Log.d(TAG, "nextKeyboard: Looking for next keyboard. No current keyboard.");
        } else {
            Log.d(TAG, "nextKeyboard: Looking for next keyboard. Current keyboard is:" + getCurrentKeyboard().getKeyboardName());
        }

        mKeyboardSwitcher.nextAlterKeyboard(currentEditorInfo);

        Log.i(TAG, "nextAlterKeyboard: Setting next keyboard to: " + getCurrentKeyboard().getKeyboardName());
    }

    /**
     * Switches through the switcher, takes the new keyboard's sentence separators unless it is a
     * GenericKeyboard, and runs the shared follow-up. The numbers and arrows flags are then set
     * from the switcher's mode, so they match the layout actually shown.
     */
    private void nextKeyboard(EditorInfo currentEditorInfo, KeyboardSwitcher.NextKeyboardType type) {
        Log.d(TAG, "nextKeyboard: currentEditorInfo.inputType=" + currentEditorInfo.inputType + " type:" + type);

        final KPlusKeyboard currentKeyboard = mKeyboardSwitcher.nextKeyboard(currentEditorInfo, type);

        if (!(currentKeyboard instanceof GenericKeyboard)) {
            mSentenceSeparators = currentKeyboard.getSentenceSeparators();
        }
        setKeyboardFinalStuff(currentEditorInfo, type, currentKeyboard);

        if (mKeyboardSwitcher.isNumbersMode()) {
            sNumbersState = 2;
        } else {
            sNumbersState = 0;
        }

        if (mKeyboardSwitcher.isArrowsMode()) {
            sArrowsState = 2;
        } else {
            sArrowsState = 0;
        }
    }

    /**
     * Follow-up for each switch: shift from the editor, caps lock from the new keyboard, and both
     * modifier trackers reset. The status icon is refreshed when notifications are set to always,
     * or set to physical and the switch type is AlphabetSupportsPhysical.
     */
    private void setKeyboardFinalStuff(EditorInfo currentEditorInfo, KeyboardSwitcher.NextKeyboardType type, KPlusKeyboard currentKeyboard) {
        updateShiftKeyState(currentEditorInfo);
        mCapsLock = currentKeyboard.isShiftLocked();
        mShiftKeyState.reset();
        mControlKeyState.reset();
        if (mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)
                || (mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ON_PHYSICAL)
                && type == KeyboardSwitcher.NextKeyboardType.AlphabetSupportsPhysical)) {
            notifyKeyboardChangeIfNeeded();
        }
    }

    @Override
    public void onSwipeRight(boolean onSpaceBar, boolean twoFingersGesture) {
        // The gesture key code from the config is only logged here; nothing else uses it.
        final int keyCode = mConfig.getGestureSwipeRightKeyCode(onSpaceBar, twoFingersGesture);
        Log.d(TAG, "onSwipeRight " + (onSpaceBar ? " + space" : "") + (twoFingersGesture ? " + two-fingers" : "") + " => code " + keyCode);

        // swipe on the space bar toggles the top extension row
        if (onSpaceBar) {
            // Only a swipe on the space bar acts: it flips the top row preference and passes the
            // top row key to onSharedPreferenceChanged, whose branch for that key rebuilds the
            // view after 200 ms.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            boolean drawTopExt = sp.getBoolean(getString(R.string.draw_top_ext_keyboard), true);
            if (!drawTopExt) {
                editor.putBoolean(getString(R.string.draw_top_ext_keyboard), true);
                editor.commit();
                onSharedPreferenceChanged(sp, getString(R.string.settings_key_ext_kbd_top_row_key));
            } else {
                editor.putBoolean(getString(R.string.draw_top_ext_keyboard), false);
                editor.commit();
                onSharedPreferenceChanged(sp, getString(R.string.settings_key_ext_kbd_top_row_key));
            }
        }
    }

    @Override
    public void onSwipeLeft(boolean onSpaceBar, boolean twoFingersGesture) {
        final int keyCode = mConfig.getGestureSwipeLeftKeyCode(onSpaceBar, twoFingersGesture);
        Log.d(TAG, "onSwipeLeft " + (onSpaceBar ? " + space" : "") + (twoFingersGesture ? " + two-fingers" : "") + " => code " + keyCode);

        // A swipe that starts on a character key in alphabet or symbols mode clears the last word
        // through the -15 key; the listed function keys, period and comma are excluded. A swipe on
        // the space bar, or one starting on space, flips the top row as onSwipeRight does.
        if (!onSpaceBar && swipeKeyCode != 32) {
            // swipe left on a character key clears the last word
            if (swipeKeyCode != -300 && swipeKeyCode != -500 && swipeKeyCode != -302 && swipeKeyCode != -303
                    && swipeKeyCode != -1 && swipeKeyCode != -5 && swipeKeyCode != -2 && swipeKeyCode != -8
                    && swipeKeyCode != -222 && swipeKeyCode != -304 && swipeKeyCode != 46 && swipeKeyCode != 44
                    && swipeKeyCode != -305 && (mKeyboardSwitcher.isAlphabetMode() || mKeyboardSwitcher.isSymbolsMode())) {
                onKey(-15, null, -1, new int[]{-15}, false);
            }
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            boolean drawTopExt = sp.getBoolean(getString(R.string.draw_top_ext_keyboard), true);
            if (drawTopExt) {
                editor.putBoolean(getString(R.string.draw_top_ext_keyboard), false);
                editor.commit();
                onSharedPreferenceChanged(sp, getString(R.string.settings_key_ext_kbd_top_row_key));
            } else {
                editor.putBoolean(getString(R.string.draw_top_ext_keyboard), true);
                editor.commit();
                onSharedPreferenceChanged(sp, getString(R.string.settings_key_ext_kbd_top_row_key));
            }
        }
    }

    @Override
    public void onSwipeDown(boolean onSpaceBar) {
    }

    @Override
    public void onSwipeUp(boolean onSpaceBar) {
    }

    @Override
    public void onPinch() {
        // Runs the configured key code through onKey as if it were pressed, with fromUI false; 0
        // means no action.
        final int keyCode = mConfig.getGesturePinchKeyCode();
        Log.d(TAG, "onPinch => code " + keyCode);
        if (keyCode != 0)
            onKey(keyCode, null, -1, new int[]{keyCode}, false);
    }

    @Override
    public void onSeparate() {
        // Same as onPinch, with the code configured for the separate gesture.
        final int keyCode = mConfig.getGestureSeparateKeyCode();
        Log.d(TAG, "onSeparate => code " + keyCode);
        if (keyCode != 0)
            onKey(keyCode, null, -1, new int[]{keyCode}, false);
    }

    /**
     * Both helpers send one key event and do nothing when there is no connection.
     */
    private void sendKeyDown(InputConnection ic, int key) {
        if (ic != null)
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private void sendKeyUp(InputConnection ic, int key) {
        if (ic != null)
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Override
    public void onPress(int primaryCode) {
        // Runs on key down, before onKey: records the key for swipes, vibrates, handles held shift
        // and control with distinct multitouch, and plays the key sound.
        InputConnection ic = getCurrentInputConnection();
        Log.d(TAG, "onPress:" + primaryCode);
        swipeKeyCode = primaryCode;
        if (mVibrationOn && primaryCode != 0) {
            mVibrator.vibrate(mVibrationDuration);
        }

        // With distinct multitouch, shift acts as soon as it is pressed; every other press is
        // reported to the tracker, which onRelease uses to decide whether shift was momentary.
        if (mDistinctMultiTouch && primaryCode == -1) {
            mShiftKeyState.onPress();
            handleShift(false);
        } else {
            mShiftKeyState.onOtherKeyPressed();
        }

        if (mDistinctMultiTouch && primaryCode == -11) {
            mControlKeyState.onPress();
            handleControl(false);
            // A real CTRL_LEFT down is sent to the editor as well, matched by the up event in
            // onRelease.
            sendKeyDown(ic, KeyEvent.KEYCODE_CTRL_LEFT);
        } else {
            mControlKeyState.onOtherKeyPressed();
        }

        // Sounds play only when enabled and the ringer is normal. Delete, enter (10 or 13) and
        // space get their own platform effects; other keys get the click.
        if (mSoundOn && (!mSilentMode) && primaryCode != 0) {
            final int keyFX;
            switch (primaryCode) {
                case -5:
                    keyFX = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case 10:
                case 13:
                    keyFX = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case 32:
                    keyFX = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    keyFX = AudioManager.FX_KEY_CLICK;
            }
            final float fxVolume;
            // From Eclair on the volume is a fraction, so 60 becomes 0.6; older levels get 8 times
            // that, 4.8. With custom volume off the value is -1.
            if (mSoundVolume > 0) {
                final int volume = mSoundVolume;
                final int maxVolume = 100;
                if (Workarounds.getApiLevel() >= Build.VERSION_CODES.ECLAIR)
                    fxVolume = ((float) volume) / ((float) maxVolume);
                else
                    fxVolume = 8.0f * volume / maxVolume;
            } else {
                fxVolume = -1.0f;
            }

            // "0" uses the platform effect, "1" rotates through the bundled sounds, and any other
            // value is opened as an asset path.
            String customSoundId = PreferenceManager.getDefaultSharedPreferences(this).getString("custom_sound_id", "0");
            try {
                if (customSoundId.equals("0")) {
                    Log.d(TAG, "Sound on key-pressed. Sound ID:" + keyFX + " with volume " + fxVolume);
                    mAudioManager.playSoundEffect(keyFX, fxVolume);
                } else if (customSoundId.equals("1")) {
                    // cycles through the bundled sounds, switching every few hours
                    player.reset();
                    String[] soundList = new String[17];
                    soundList[0] = "Boop";
                    soundList[1] = "Clack";
                    soundList[2] = "Clank";
                    soundList[3] = "Crunch";
                    soundList[4] = "Crystal";
                    soundList[5] = "Hiss";
                    soundList[6] = "Imagination";
                    soundList[7] = "Level up!";
                    soundList[8] = "Mechanical 1";
                    soundList[9] = "Mechanical 2";
                    soundList[10] = "Mechanical 3";
                    soundList[11] = "Pat";
                    soundList[12] = "Pop";
                    soundList[13] = "Smash";
                    soundList[14] = "Soft Click";
                    soundList[15] = "Spaceship";
                    soundList[16] = "Tap";
                    // The position advances by one, wrapping after the last of the 17 sounds, once
                    // more than randomizer_interval hours (default 1) have passed since the stored
                    // timestamp. For example, with an interval of 2 hours, a press 7300 s after
                    // the stamp advances and stamps again.
                    int position = mPrefs.getInt("current_randomizer_position", 0);
                    int randomizer = 1;
                    try {
                        randomizer = Integer.parseInt(mPrefs.getString("randomizer_interval", "1"));
                    } catch (Exception e) {
                    }
                    long current = Calendar.getInstance().getTimeInMillis() / 1000L;
                    long timestamp = mPrefs.getLong("interval_timestamp", current);
                    // getLong returns the current second when nothing is stored yet, and that
                    // second is then saved as the start of the interval.
                    if (timestamp == current) {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putLong("interval_timestamp", current);
                        editor.commit();
                    }
                    if (current - timestamp > randomizer * 60 * 60) {
                        position++;
                        if (position >= soundList.length) {
                            position = 0;
                        }
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putLong("interval_timestamp", current);
                        editor.putInt("current_randomizer_position", position);
                        editor.commit();
                    }
                    // The chosen name is looked up in KPlusApp.soundMap to get the asset file.
                    AssetFileDescriptor afd = getAssets().openFd(KPlusApp.soundMap.get(soundList[position]));
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.setVolume(fxVolume, fxVolume);
                    completed = false;
                    player.prepare();
                    player.start();
                } else {
                    player.reset();
                    AssetFileDescriptor afd = getAssets().openFd(customSoundId);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.setVolume(fxVolume, fxVolume);
                    completed = false;
                    player.prepare();
                    player.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "Sound on key-pressed. Sound ID:" + keyFX + " with volume " + fxVolume);
                mAudioManager.playSoundEffect(keyFX, fxVolume);
            }
        }
    }

    @Override
    public void onRelease(int primaryCode) {
        // Mirrors onPress. A momentary shift or control is turned off on release and CTRL_LEFT up
        // is sent; after any non-shift key the shift state is recomputed; releasing the left arrow
        // stops the repeat runnable.
        InputConnection ic = getCurrentInputConnection();
        Log.d(TAG, "onRelease:" + primaryCode);
        if (mDistinctMultiTouch && primaryCode == -1) {
            if (mShiftKeyState.isMomentary())
                handleShift(true);
            mShiftKeyState.onRelease();
        }

        if (mDistinctMultiTouch && primaryCode == -11) {
            if (mControlKeyState.isMomentary())
                handleControl(true);
            sendKeyUp(ic, KeyEvent.KEYCODE_CTRL_LEFT);
            mControlKeyState.onRelease();
        }

        if (primaryCode != -1) {
            updateShiftKeyState(getCurrentInputEditorInfo());
        }

        // The view's control flag follows the tracker, so control stays on only while it is being
        // held.
        if (primaryCode != -11 && mInputView != null) {
            mInputView.setControl(mControlKeyState.isMomentary());
        }

        if (primaryCode == -20) {
            sendMultiArrowLeft = false;
        }
    }

    @Override
    public void updateRingerMode() {
        // Any mode other than normal, silent or vibrate, counts as silent for key sounds.
        mSilentMode = (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Reads all feedback and behaviour settings; called in onCreate and on every preference
     * change. It also hides the status icon and shows it again when notifications are set to
     * always, and recomputes the condense type from the current configuration, which replaces any
     * mode chosen with the condensed-mode keys.
     */
    private void loadSettings() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        mVibrationOn = sp.getBoolean(getString(R.string.settings_key_vibrate_on),
                getResources().getBoolean(R.bool.settings_default_vibrate_on));
        mVibrationDuration = sp.getInt(getString(R.string.settings_custom_vibrate_duration), 17);

        mSoundOn = sp.getBoolean(getString(R.string.settings_key_sound_on),
                getResources().getBoolean(R.bool.settings_default_sound_on));
        if (mSoundOn) {
            Log.i(TAG, "Loading sounds effects from AUDIO_SERVICE due to configuration change.");
            // Sound effects are loaded only while sounds are on.
            mAudioManager.loadSoundEffects();
        }

        final boolean customVolume = sp.getBoolean("use_custom_sound_volume", true);
        final int newVolume;
        if (customVolume) {
            newVolume = sp.getInt(getString(R.string.settings_custom_sound_intensity), 60);
            Log.i(TAG, "Custom volume checked: " + newVolume + " out of 100");
        } else {
            Log.i(TAG, "Custom volume un-checked.");
            newVolume = -1;
        }
        mSoundVolume = newVolume;

        mKeyboardChangeNotificationType = sp.getString(getString(R.string.settings_key_physical_keyboard_change_notification_type),
                getString(R.string.settings_default_physical_keyboard_change_notification_type));
        mInputMethodManager.hideStatusIcon(mImeToken);
        if (mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)) {
            notifyKeyboardChangeIfNeeded();
        }

        mAutoCap = sp.getBoolean("auto_caps", true);

        mSmileyOnShortPress = sp.getBoolean(getString(R.string.settings_key_emoticon_long_press_opens_popup),
                getResources().getBoolean(R.bool.settings_default_emoticon_long_press_opens_popup));
        mOverrideQuickTextText = sp.getString(getString(R.string.settings_key_emoticon_default_text), null);

        setInitialCondensedState(getResources().getConfiguration());
    }

    /**
     * Closes the keyboard and opens ThemeActivity as a new task, which a service context needs.
     * blockThemeManager stops it, and a stored testActivity is finished first with
     * KPlusApp.closeApp cleared.
     */
    private void launchThemeManager() {
        if (blockThemeManager) {
            return;
        }
        handleClose();
        Intent intent = new Intent();
        if (testActivity != null) {
            testActivity.finish();
            KPlusApp.closeApp = false;
        }
        intent.setClass(this, ThemeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Closes the keyboard and opens KEmojiPopupActivity with the add_extra flag; showEmojiPopup
     * calls it while the emoji_theme_popup counter is below 1.
     */
    private void launchEmojiPopup() {
        handleClose();
        Intent intent = new Intent();
        intent.setClass(this, KEmojiPopupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("add_extra", true);
        startActivity(intent);
    }

    private void showNumeric() {
        nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Numbers);
    }

    private void showEmoji() {
        toggleEmoji();
    }

    private void showArrows() {
        nextKeyboard(getCurrentInputEditorInfo(), KeyboardSwitcher.NextKeyboardType.Arrows);
    }

    /**
     * Hiding also sets the numbers or arrows flag back to 2 when the switcher is still in that
     * mode, since handleQuick zeroed it, and redraws the keys.
     */
    private void toggleQuickSettings() {
        if (isShowingQuickSettings()) {
            hideQuickSettings();
            if (mKeyboardSwitcher.isNumbersMode()) {
                sNumbersState = 2;
                mInputView.invalidateAllKeys();
            }
            if (mKeyboardSwitcher.isArrowsMode()) {
                sArrowsState = 2;
                mInputView.invalidateAllKeys();
            }
        } else {
            showQuickSettings();
        }
    }

    /**
     * Builds a new popup on each show, sized to the view's width and its height less the
     * keyboard's top row height.
     */
    private void showQuickSettings() {
        if (!isShowingQuickSettings()) {
            int yoffset = mInputView.getKeyboard().getTopRowHeight();
            mQuickSettingsPopup = new QuickSettingsPopup(getApplicationContext());
            mQuickSettingsPopup.setWidth(mInputView.getWidth());
            mQuickSettingsPopup.setHeight(mInputView.getHeight() - yoffset);
            mQuickSettingsPopup.showAtLocation(mInputView, Gravity.BOTTOM, 0, -yoffset);
        }
    }

    /**
     * Opens the emoji popup sized like the quick settings popup. While the emoji_theme_popup
     * counter is below 1 it also launches KEmojiPopupActivity, which closes the keyboard.
     */
    private void showEmojiPopup() {
        if (!isShowingQuickSettings()) {
            int yoffset = mInputView.getKeyboard().getTopRowHeight();
            mEmojiPopup = new EmojiPopup(getApplicationContext(), getCurrentInputConnection(), this, mKeyboardSwitcher);
            mEmojiPopup.setWidth(mInputView.getWidth());
            mEmojiPopup.setHeight(mInputView.getHeight() - yoffset);
            Log.d("HAS_MENU", "has permanent");
            mEmojiPopup.showAtLocation(mInputView, Gravity.BOTTOM, 0, -yoffset);
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("emoji_theme_popup", 0) < 1) {
                launchEmojiPopup();
            }
        }
    }

    /**
     * Same pattern as toggleQuickSettings: hiding restores the numbers or arrows flag from the
     * switcher's mode.
     */
    private void toggleEmoji() {
        if (isShowingEmoji()) {
            hideEmoji();
            if (mKeyboardSwitcher.isNumbersMode()) {
                sNumbersState = 2;
                mInputView.invalidateAllKeys();
            }
            if (mKeyboardSwitcher.isArrowsMode()) {
                sArrowsState = 2;
                mInputView.invalidateAllKeys();
            }
        } else {
            showEmojiPopup();
        }
    }

    /**
     * The quick settings popup object is kept after it is dismissed, since
     * onSharedPreferenceChanged reads its scroll view later; the emoji popup is dropped.
     */
    private void hideQuickSettings() {
        if (isShowingQuickSettings() && mQuickSettingsPopup != null) {
            mQuickSettingsPopup.dismiss();
        }
    }

    private void hideEmoji() {
        if (isShowingEmoji() && mEmojiPopup != null) {
            mEmojiPopup.dismiss();
            mEmojiPopup = null;
        }
    }

    private boolean isShowingQuickSettings() {
        return mQuickSettingsPopup != null && mQuickSettingsPopup.isShowing();
    }

    private boolean isShowingEmoji() {
        return mEmojiPopup != null && mEmojiPopup.isShowing();
    }

    /**
     * On an orientation change the condense type is recomputed and the keyboards rebuilt before
     * the framework handles the change. Popups showing at that time are hidden and reopened 50 ms
     * later, so they are sized for the new view.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (newConfig.orientation != mOrientation) {
            setInitialCondensedState(newConfig);

            mOrientation = newConfig.orientation;

            mKeyboardSwitcher.makeKeyboards(true);
            mSentenceSeparators = getCurrentKeyboard().getSentenceSeparators();

            if (mKeyboardChangeNotificationType.equals(KEYBOARD_NOTIFICATION_ALWAYS)) {
                notifyKeyboardChangeIfNeeded();
            }
        }

        super.onConfigurationChanged(newConfig);

        // re-open the popups after the view has been rebuilt
        if (isShowingQuickSettings()) {
            hideQuickSettings();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showQuickSettings();
                }
            }, 50);
        }

        if (isShowingEmoji()) {
            hideEmoji();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toggleEmoji();
                }
            }, 50);
        }
    }

    /**
     * Maps the preference to a condense type. For example, split_in_landscape gives Split in
     * landscape and None in any other orientation; unknown values give None.
     */
    private void setInitialCondensedState(android.content.res.Configuration newConfig) {
        final String defaultCondensed = mConfig.getInitialKeyboardCondenseState();
        mKeyboardInCondensedMode = CondenseType.None;
        if (defaultCondensed.equals("split_always")) {
            mKeyboardInCondensedMode = CondenseType.Split;
        } else if (defaultCondensed.equals("split_in_landscape")) {
            if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                mKeyboardInCondensedMode = CondenseType.Split;
            else
                mKeyboardInCondensedMode = CondenseType.None;
        } else if (defaultCondensed.equals("compact_right_always")) {
            mKeyboardInCondensedMode = CondenseType.CompactToRight;
        } else if (defaultCondensed.equals("compact_left_always")) {
            mKeyboardInCondensedMode = CondenseType.CompactToLeft;
        }

        Log.d(TAG, "setInitialCondensedState: defaultCondensed is " + defaultCondensed
                + " and mKeyboardInCondensedMode is " + mKeyboardInCondensedMode);
    }

    /**
     * Keys starting with keyboard_, and the active quick-text key, rebuild the keyboards; every
     * change reloads the settings. The listed visual keys other than the top row reload the theme
     * and reset the view, creating a new one only for the theme key. The top row keys rebuild and
     * restart the view after 200 ms, and all other keys need nothing more.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged - key:" + key);

        boolean isKeyboardKey = key.startsWith("keyboard_");
        boolean isQuickTextKey = key.equals(getString(R.string.settings_key_active_quick_text_key));
        Log.d("PREFERENCES", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getAll().toString());
        if (isKeyboardKey || isQuickTextKey) {
            mKeyboardSwitcher.makeKeyboards(true);
        }

        loadSettings();

        if (!key.equals(getString(R.string.settings_key_ext_kbd_bottom_row_key))
                && !key.equals(getString(R.string.settings_key_ext_kbd_ext_ketboard_key))
                && !key.equals(getString(R.string.settings_key_ext_kbd_hidden_bottom_row_key))
                && !key.equals(getString(R.string.settings_key_keyboard_theme_key))
                && !key.equals(getString(R.string.settings_key_smiley_icon_on_smileys_key))
                && !key.equals(getString(R.string.settings_key_long_press_timeout))
                && !key.equals(getString(R.string.settings_key_multitap_timeout))
                && !key.equals(getString(R.string.settings_key_default_split_state))
                && !key.equals(getString(R.string.settings_key_key_press_shows_preview_popup))
                && !key.equals(getString(R.string.settings_key_ext_kbd_top_row_key))
                && !key.equals(getString(R.string.settings_key_keyboard_language_key))
                && !key.equals("draw_top_ext_keyboard")) {
            if (!key.equals(getString(R.string.settings_key_show_hint_text_key))
                    && key.equals(getString(R.string.settings_key_use_big_text_size))) {
            }
        } else if (!key.equals(getString(R.string.settings_key_ext_kbd_top_row_key))
                && !key.equals("draw_top_ext_keyboard")) {
            currentTheme = KeyboardThemeFactory.getCurrentKeyboardTheme(getApplicationContext());
            resetKeyboardView(key.equals(getString(R.string.settings_key_keyboard_theme_key)));
        } else {
            // the top row changed: rebuild the input view
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditorInfo currentEditorInfo = getCurrentInputEditorInfo();
                    setInputView(onCreateInputView());
                    onStartInputView(currentEditorInfo, true);
                }
            }, 200);
        }

        if (key.equals(getString(R.string.settings_key_zoom_factor_keys))
                || key.equals(getString(R.string.settings_theme_font))) {
            // Marks the rebuild, so onStartInputView keeps the quick panel states.
            isResizing = true;
            EditorInfo currentEditorInfo = getCurrentInputEditorInfo();
            setInputView(onCreateInputView());
            onStartInputView(currentEditorInfo, true);
            // An open quick settings popup is reopened 2 ms later at the same scroll position,
            // because the rebuilt view changed its size.
            if (isInputViewShown() && mQuickSettingsPopup != null && !blockThemeManager) {
                final int position = mQuickSettingsPopup.getScrollView().getScrollY();
                hideQuickSettings();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showQuickSettings();
                        mQuickSettingsPopup.getScrollView().scrollTo(0, position);
                    }
                }, 2);
            }
        }
    }

    /**
     * Deletes count characters before the cursor and trims mWord to match: fewer than its length
     * removes from its end, otherwise it is reset. For example, "hello" and 2 leave "hel". A shift
     * update is then queued.
     */
    public void deleteLastCharactersFromInput(int countToDelete) {
        if (countToDelete == 0)
            return;

        final int currentLength = mWord.length();
        if (currentLength > 0) {
            if (currentLength > countToDelete) {
                for (int deletesLeft = countToDelete; deletesLeft > 0; deletesLeft--) {
                    mWord.deleteLast();
                }
            } else {
                mWord.reset();
            }
        }
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.deleteSurroundingText(countToDelete, 0);
        }
        postUpdateShiftKeyState();
    }

    /**
     * Same as deleteLastCharactersFromInput without queuing a shift update.
     */
    public void deleteLastCharactersFromInputNoUpdate(int countToDelete) {
        if (countToDelete == 0)
            return;

        final int currentLength = mWord.length();
        if (currentLength > 0) {
            if (currentLength > countToDelete) {
                for (int deletesLeft = countToDelete; deletesLeft > 0; deletesLeft--) {
                    mWord.deleteLast();
                }
            } else {
                mWord.reset();
            }
        }
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.deleteSurroundingText(countToDelete, 0);
        }
    }

    /**
     * Looks up the text and shows it as a short or long toast.
     */
    public void showToastMessage(int resId, boolean forShortTime) {
        CharSequence text = getResources().getText(resId);
        showToastMessage(text, forShortTime);
    }

    private void showToastMessage(CharSequence text, boolean forShortTime) {
        int duration = forShortTime ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
        Log.v(TAG, "showToastMessage: '" + text + "'. For: " + duration);
        Toast.makeText(getApplication(), text, duration).show();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "The OS has reported that it is low on memory!. I'll try to clear some cache.");
        // The switcher clears its cache before the framework's own handling.
        mKeyboardSwitcher.onLowMemory();
        super.onLowMemory();
    }

    public WordComposer getCurrentWord() {
        return mWord;
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        // The soft keyboard is shown only when the device has no hardware keyboard or its hardware
        // keyboard is hidden.
        android.content.res.Configuration config = getResources().getConfiguration();
        return config.keyboard == android.content.res.Configuration.KEYBOARD_NOKEYS
                || config.hardKeyboardHidden == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    @Override
    public void onCancel() {
    }

    /**
     * Closes the keyboard and rebuilds the layouts; with recreateView true it also inflates and
     * sets a new view.
     */
    public void resetKeyboardView(boolean recreateView) {
        handleClose();
        if (mKeyboardSwitcher != null)
            mKeyboardSwitcher.makeKeyboards(true);
        if (recreateView) {
            setInputView(onCreateInputView());
        }
    }

    public void refreshKeyboardView() {
        Log.d("ORIENTATION", "changed");
        // Redraws the keys, for example after selection mode changes.
        mInputView.invalidate();
    }

    private void handleHangul(int primaryCode, Keyboard.Key key, int multiTapIndex, int[] nearByKeyCodes) {
        // Shift mapping works as in handleCharacter. Codes that isCJamo rejects, other than -300,
        // go through handleCharacter; jamo are fed to the composer, finished syllables are
        // committed, and the rest replaces the composing text.
        final int primaryCodeForShow;
        if (mInputView.isShifted()) {
            int shifted;
            if (key != null && key instanceof KPlusKeyboard.AnyKey) {
                KPlusKeyboard.AnyKey anyKey = (KPlusKeyboard.AnyKey) key;
                int[] shiftCodes = anyKey.shiftedCodes;
                shifted = shiftCodes != null && shiftCodes.length > multiTapIndex
                        ? shiftCodes[multiTapIndex] : Character.toUpperCase(primaryCode);
            } else {
                shifted = Character.toUpperCase(primaryCode);
            }
            primaryCodeForShow = shiftedLayoutCode(primaryCode, shifted);
        } else {
            primaryCodeForShow = primaryCode;
        }

        // TextEntryState hears about every character here as a non-separator.
        TextEntryState.typedCharacter((char) primaryCodeForShow, false);
        if (primaryCodeForShow != -300 && !HangulInputProcess.isCJamo((char) primaryCodeForShow)) {
            handleCharacter(primaryCodeForShow, key, multiTapIndex, nearByKeyCodes);
        } else {
            // compose Hangul syllables from the typed jamo
            final InputConnection ic = getCurrentInputConnection();
            // A jamo typed away from any word starts a fresh syllable.
            if (!isCursorTouchingWord()) {
                mComposing.setLength(0);
                mHim.clear();
                mWord.reset();
            }
            mHim.putCode(primaryCodeForShow);
            String commited = mHim.getCommited();
            if (commited.length() > 0) {
                ic.commitText(commited, 1);
            }
            mHim.clearCommited();
            mComposing.setLength(0);
            mComposing.append(mHim.getComposing());
            if (ic != null) {
                ic.setComposingText(mComposing, 1);
            }
            updateShiftKeyState(getCurrentInputEditorInfo());
            if (mInputView.getKeyboard().isShifted()) {
                updateShiftKeyState(getCurrentInputEditorInfo());
            }
        }
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        if (mInputView.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        sendKeyChar((char) primaryCode);
        updateShiftKeyState(getCurrentInputEditorInfo());
        TextEntryState.typedCharacter((char) primaryCode, isWordSeparator(primaryCode));
    }

    /**
     * True when the character just before or just after the cursor is a letter by the current
     * keyboard's test; false with no connection or when both sides are empty.
     */
    private boolean isCursorTouchingWord() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return false;
        }
        CharSequence textBeforeCursor = ic.getTextBeforeCursor(1, 0);
        CharSequence textAfterCursor = ic.getTextAfterCursor(1, 0);
        return (!TextUtils.isEmpty(textBeforeCursor) && !isWordSeparator(textBeforeCursor.charAt(0)))
                || (!TextUtils.isEmpty(textAfterCursor) && !isWordSeparator(textAfterCursor.charAt(0)));
    }

    private void handleBackspace() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            int length = mComposing.length();
            // In Hangul mode, backspace first takes one step off the composing syllable. DEL is
            // sent only when nothing was composing.
            if (length > 0 && mKeyboardSwitcher.isHangulMode()) {
                // -5 is the delete code: the composer steps back within its syllable, and the
                // shorter result replaces the composing text.
                mHim.putCode(-5);
                mComposing.setLength(0);
                mComposing.append(mHim.getComposing());
                ic.setComposingText(mComposing, 1);
            }
            updateShiftKeyState(getCurrentInputEditorInfo());
            TextEntryState.backspace();
            if (length == 0) sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }
}
