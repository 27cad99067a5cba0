/*
 * Shows a popup that walks the user through two horizontal swipes. Every touch on the inflated
 * layout goes to a GestureDetector, and its listener reads flings. A first right-to-left fling
 * calls onSwipeLeft on the input method service, swaps the hint text and the looping hint
 * animation, and moves state from 0 to 1. A left-to-right fling is accepted only in state 1; it
 * calls onSwipeRight and dismisses the popup. replace() restarts the hint with a slide built in
 * code.
 */
package com.talnerix.keyboardplussamsung.keyboards.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSwitcher;

public class SwipeTabPopup extends PopupWindow {

    /**
     * A fling counts only when the horizontal travel between its down and up events exceeds this
     * many pixels and the horizontal speed exceeds SWIPE_THRESHOLD_VELOCITY, which GestureDetector
     * reports in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private Context mContext;
    private InputConnection mInputConnection;
    private final Typeface mTypeface;
    private KeyboardSwitcher mKeyboardSwitcher;
    private KPlusInputMethodService mKPlusInputMethodService;
    private GestureDetector gdt;
    private View view;
    private ImageView bulina;
    /**
     * Starts at 0 and becomes 1 once the first leftward fling is accepted; nothing sets it back,
     * so after that first swipe the popup reacts only to a rightward fling.
     */
    private int state;
    private AnimationSet replaceAnimation;

    public SwipeTabPopup(Context context, InputConnection ic, KPlusInputMethodService kPlusInputMethodService, KeyboardSwitcher mKeyboardSwitcher) {
        super(context);
        setBackgroundDrawable(null);

        this.mInputConnection = ic;
        this.mContext = context;
        gdt = new GestureDetector(mContext, new GestureListener());
        mTypeface = Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Bold_0.ttf");
        this.mKeyboardSwitcher = mKeyboardSwitcher;
        this.mKPlusInputMethodService = kPlusInputMethodService;
        view = LayoutInflater.from(context).inflate(R.layout.swipe_tab_popup, null);
        // Returning true claims the whole gesture for this view, so the detector sees the down
        // event and every move after it; without that, onFling would never fire.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gdt.onTouchEvent(event);
                return true;
            }
        });
        ((TextView) view.findViewById(R.id.swipeText)).setTypeface(mTypeface);
        bulina = (ImageView) view.findViewById(R.id.bulina);
        Animation translateAnimation = AnimationUtils.loadAnimation(context, R.anim.right_to_left_tab);
        // The hint keeps looping until clearAnimation.
        translateAnimation.setRepeatCount(Animation.INFINITE);
        bulina.setAnimation(translateAnimation);
        setContentView(view);
    }

    /**
     * Slides bulina from an offset equal to the screen width in pixels back to 0 over 1000 ms,
     * repeating without end, and fillAfter holds the last frame if the set stops. startAnimation
     * replaces whatever hint animation the constructor or onFling attached.
     */
    public void replace() {
        replaceAnimation = new AnimationSet(false);
        replaceAnimation.setFillAfter(true);

        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, mContext.getResources().getDisplayMetrics().widthPixels,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        replaceAnimation.addAnimation(animation);
        replaceAnimation.setRepeatCount(Animation.INFINITE);
        bulina.startAnimation(replaceAnimation);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Direction comes from the down-to-up difference: e1.getX() 300 and e2.getX() 150 is
            // 150 px leftward, past the 120 threshold. The leftward test runs first, so a fling
            // takes at most one branch.
            if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                    && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                // Right to left
                if (state == 0) {
                    mKPlusInputMethodService.onSwipeLeft(true, false);
                    TextView text = (TextView) view.findViewById(R.id.swipeText);
                    text.setText("Swipe right to show quick tabs");
                    // Both hints repeat without end, so the old one is cleared before the reverse
                    // one is attached.
                    bulina.clearAnimation();
                    Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right_tab);
                    translateAnimation.setRepeatCount(Animation.INFINITE);
                    bulina.setAnimation(translateAnimation);
                    state = 1;
                }
            } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                    && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                // Left to right
                if (state == 1) {
                    mKPlusInputMethodService.onSwipeRight(true, false);
                    SwipeTabPopup.this.dismiss();
                }
            }

            return false;
        }

    }
}
