/*
 * Shows emoji picker content in a popup window over the keyboard and types the chosen emoji into
 * the editor. Selection and backspace events from the inner EmojiView come back through the
 * listener methods, which write straight to the InputConnection supplied at construction. Each
 * construction also bumps a stored open counter that can start a separate emoji activity.
 */
package com.talnerix.keyboardplussamsung.keyboards.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSwitcher;
import com.talnerix.keyboardplussamsung.ui.activities.KEmojiPopupActivity;

import io.klpu.emoji.EmojiView;

public class EmojiPopup extends PopupWindow implements PopupWindow.OnDismissListener, View.OnClickListener, EmojiView.EventListener {

    private InputConnection mInputConnection;
    private KPlusInputMethodService mKPlusInputMethodService;
    private KeyboardSwitcher mKeyboardSwitcher;

    private Context mContext;

    private View mView;
    private EmojiView emojiView;

    private boolean processingClick;

    public EmojiPopup(Context context, InputConnection ic, KPlusInputMethodService lklService, KeyboardSwitcher keyboardSwitcher) {
        super(context);

        setBackgroundDrawable(null);

        mInputConnection = ic;
        mContext = context;

        mKeyboardSwitcher = keyboardSwitcher;

        mKPlusInputMethodService = lklService;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View contentView = layoutInflater.inflate(R.layout.popup_emoji, null);
        emojiView = (EmojiView) contentView.findViewById(R.id.emoji_view);
        emojiView.setEventListener(this);

        // The runnable reschedules itself every 150 ms while mDelete is true, deleting one
        // character per tick through the service; once mDelete is false its next run cancels any
        // pending repeat.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDelete) {
                    mKPlusInputMethodService.handleDeleteLastCharacter(false);
                    mHandler.postDelayed(mRunnable, 150L);
                } else {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        };


        setContentView(contentView);
        mView = contentView;
        setOnDismissListener(this);

        // Launch the emoji popup activity when the popup is opened for the sixth time
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int openedCount = prefs.getInt("opened_emoji", 0);
        if(openedCount == 5) {
            launchEmojiPopup();
        }
        // Incrementing after the check means later constructions read 6, 7 and so on, so the
        // launch condition no longer matches them.
        openedCount++;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("opened_emoji", openedCount);
        // commit writes synchronously, so the new count is stored before the constructor returns.
        edit.commit();
    }

    private Handler mHandler;
    private Runnable mRunnable;
    private boolean mDelete;

    private void launchEmojiPopup() {
        Intent intent = new Intent();
        intent.setClass(mContext, KEmojiPopupActivity.class);
        // Starting an activity from a context that is not an Activity, such as an input method
        // service, requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackspace() {
        // Sending both a down and an up event gives the editor a complete key press, so one DEL
        // keystroke is delivered per callback.
        mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL));
        mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onEmojiSelected(String codePointHex) {
        if(codePointHex != null) {
            // codePointHex is a hex code point without prefix, so "1F600" decodes to 128512 and
            // becomes two UTF-16 chars. Non-hex text throws NumberFormatException.
            String emoji = new String(Character.toChars(Integer.decode("0x" + codePointHex)));
            // The batch edit groups the commit so the editor handles the emoji and its trailing
            // space as one change.
            mInputConnection.beginBatchEdit();
            // A newCursorPosition of 1 places the cursor after the inserted emoji and its space.
            mInputConnection.commitText(emoji + " ", 1);
            mInputConnection.endBatchEdit();
        }
    }

}
