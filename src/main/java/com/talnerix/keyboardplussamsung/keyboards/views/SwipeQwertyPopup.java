/*
 * Shows a popup with an animated dot and a styled text line, and reacts to a swipe across it.
 * Every touch on the inflated view is fed to a GestureDetector whose listener checks each fling
 * against distance and speed thresholds. Only a leftward fling acts: it sends key code -15 to the
 * input method service's onKey and dismisses the popup. replace() swaps the dot's looping
 * animation from the resource animation set in the constructor for a full-width slide.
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

public class SwipeQwertyPopup extends PopupWindow {

	private Context mContext;
	private View view;
	private ImageView bulina;
	/**
	 * Fling thresholds, in pixels and in pixels per second as reported by GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private InputConnection mInputConnection;
	private AnimationSet replaceAnimation;
	private final Typeface mTypeface;
	private GestureDetector gdt;
	private KPlusInputMethodService mKPlusInputMethodService;
	public SwipeQwertyPopup(Context context, InputConnection ic, KPlusInputMethodService kplusInputMethodService, KeyboardSwitcher keyboardSwitcher){
		super(context);
		setBackgroundDrawable(null);
		mInputConnection = ic;
		mContext = context;
		gdt = new GestureDetector(mContext, new GestureListener());
		mTypeface = Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Bold_0.ttf");
		mKeyboardSwitcher = keyboardSwitcher;
		mKPlusInputMethodService = kplusInputMethodService;
		view = LayoutInflater.from(context).inflate(R.layout.swipe_qwerty_popup, null);
		// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view. That way gdt sees the whole stroke and can report a fling.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				gdt.onTouchEvent(event);
				return true;
			}
		});
		((TextView)view.findViewById(R.id.swipeText)).setTypeface(mTypeface);
		bulina = (ImageView) view.findViewById(R.id.bulina);
		
		// The dot loops the right_to_left resource animation until replace() swaps it.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.right_to_left);
		anim.setRepeatCount(Animation.INFINITE);
		bulina.setAnimation(anim);
		setContentView(view);
	}
	private KeyboardSwitcher mKeyboardSwitcher;
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// e1 must lie more than 120 px to the right of e2, and horizontal speed must exceed
			// 200 px/s. Example: a fling from x 500 to x 300 at -800 px/s gives 200 > 120 and 800
			// > 200, so it fires. The other three branches do nothing.
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
				//left
				mKPlusInputMethodService.onKey(-15, null, -1, new int[]{-15}, false);
				dismiss();
			}else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
				//right
				
			}else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY){
				//up
				
			}else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY){
				//down
			}
			return false;
		}
		
		
		
	}
	
	public void replace(){
		// AnimationSet(false) lets the translation keep its own interpolator. setFillAfter holds
		// the dot at its end position if the animation stops.
		replaceAnimation = new AnimationSet(false);
		replaceAnimation.setFillAfter(true);
		// Absolute units: the dot slides from the screen width to x 0, for example 1080 to 0 px in
		// 1000 ms, then restarts. This replaces the animation set in the constructor.
		TranslateAnimation trans = new TranslateAnimation(Animation.ABSOLUTE, mContext.getResources().getDisplayMetrics().widthPixels, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		trans.setDuration(1000);
		trans.setRepeatCount(Animation.INFINITE);
		replaceAnimation.addAnimation(trans);
		replaceAnimation.setRepeatCount(Animation.INFINITE);
		bulina.startAnimation(replaceAnimation);
	}

}
