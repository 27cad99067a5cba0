/*
 * Shows a popup of quick keyboard settings: four on/off rows stored as boolean preferences, three
 * buttons for a key-size index and a row that opens GeneralSettingsActivity. The constructor
 * inflates the layout and paints it with theme values held in static fields on KPlusApp. It then
 * reads the current values from the default SharedPreferences and mirrors them into the
 * checkboxes, summaries and the selected size button. Every click goes to onClick, which updates
 * the widgets, commits the new value and then calls KPlusApp.app.onSharedPreferenceChanged with
 * the changed key. setSummary is shared by the constructor and onClick, so a row's summary is
 * rendered the same way in both places.
 */
package com.talnerix.keyboardplussamsung.keyboards.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.activities.GeneralSettingsActivity;
import com.talnerix.keyboardplussamsung.utils.Log;

public class QuickSettingsPopup extends PopupWindow implements View.OnClickListener{

	private Context mContext;
	private View button1;
	private View button2;
	private View button3;
	private View button4;
	private View button6;
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private CheckBox checkBox3;
	private CheckBox checkBox4;
	private Button btnS;
	private Button btnM;
	private Button btnB;
	private TextView summary1;
	private TextView summary2;
	private TextView summary3;
	private TextView summary4;
	private TextView summary5;
	private TextView summary6;
	private TextView title1;
	private TextView title2;
	private TextView title3;
	private TextView title4;
	private TextView title5;
	private TextView title6;
	/**
	 * Default shared preferences and a single editor reused for every write in onClick; each
	 * commit writes whatever was put since the previous one.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Cached copies of the four boolean preferences, read once in the constructor. onClick flips
	 * these copies and writes them back rather than re-reading the stored values, so they must
	 * stay in step with the checkboxes.
	 */
	private boolean useBigText;
	private boolean showHint;
	private boolean soundOn;
	private boolean vibrateOn;
	/**
	 * Stored key-size index as read in the constructor: 0, 1 or 2 selects the small, medium or big
	 * button.
	 */
	private int keySize;
	/**
	 * Font loaded from the app assets and applied to every title and summary view.
	 */
	private Typeface mTypeface;
	private ScrollView mSrollView;
	
	public QuickSettingsPopup(Context context){
		super(context);
		
		// With no drawable of its own, the popup's look comes from mainLayout, which receives the
		// theme background just below.
		setBackgroundDrawable(null);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		editor = sp.edit();
		mContext = context;
		mTypeface = Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Bold_0.ttf");
		final View view = LayoutInflater.from(context).inflate(R.layout.quicksettings, null);
		mSrollView = (ScrollView) view.findViewById(R.id.scrollView);
		view.findViewById(R.id.mainLayout).setBackgroundDrawable(KPlusApp.quickBackround);
		view.findViewById(R.id.separator1).setBackgroundColor(KPlusApp.quickDivider);
		view.findViewById(R.id.separator2).setBackgroundColor(KPlusApp.quickDivider);
		view.findViewById(R.id.separator3).setBackgroundColor(KPlusApp.quickDivider);
		view.findViewById(R.id.separator4).setBackgroundColor(KPlusApp.quickDivider);
		view.findViewById(R.id.separator5).setBackgroundColor(KPlusApp.quickDivider);
		// Returning true consumes touches that land on the layout itself rather than on a
		// clickable row, so they go no further. The rows still get their own clicks because child
		// views receive the touch first.
		view.findViewById(R.id.mainLayout).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("TOUCH", "quick settings touched");
				return true;
			}
		});
		button1 = view.findViewById(R.id.button1);
		button2 = view.findViewById(R.id.button2);
		button3 = view.findViewById(R.id.button3);
		button4 = view.findViewById(R.id.button4);
		button6 = view.findViewById(R.id.button6);
		
		
		checkBox1 = (CheckBox) view.findViewById(R.id.checkBox);
		checkBox2 = (CheckBox) view.findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox) view.findViewById(R.id.checkBox3);
		checkBox4 = (CheckBox) view.findViewById(R.id.checkBox4);
		// Each checkbox and size button takes its own themed drawable from KPlusApp rather than
		// sharing one instance.
		checkBox1.setButtonDrawable(KPlusApp.quickCheck1);
		checkBox2.setButtonDrawable(KPlusApp.quickCheck2);
		checkBox3.setButtonDrawable(KPlusApp.quickCheck3);
		checkBox4.setButtonDrawable(KPlusApp.quickCheck4);
		btnS = (Button) view.findViewById(R.id.btnSmall);
		btnM = (Button) view.findViewById(R.id.btnMedium);
		btnB = (Button) view.findViewById(R.id.btnBig);

		btnS.setBackgroundDrawable(KPlusApp.quickButton1);
		btnM.setBackgroundDrawable(KPlusApp.quickButton2);
		btnB.setBackgroundDrawable(KPlusApp.quickButton3);
		btnS.setTextColor(KPlusApp.quickFontColor);
		btnM.setTextColor(KPlusApp.quickFontColor);
		btnB.setTextColor(KPlusApp.quickFontColor);
		
		
		
		summary1 = (TextView) view.findViewById(R.id.summary);
		summary2 = (TextView) view.findViewById(R.id.summary2);
		summary3 = (TextView) view.findViewById(R.id.summary3);
		summary4 = (TextView) view.findViewById(R.id.summary4);
		summary5 = (TextView) view.findViewById(R.id.summary5);
		summary6 = (TextView) view.findViewById(R.id.summary6);
		
		
		
		title1 = (TextView) view.findViewById(R.id.title);
		title2 = (TextView) view.findViewById(R.id.title2);
		title3 = (TextView) view.findViewById(R.id.title3);
		title4 = (TextView) view.findViewById(R.id.title4);
		title5 = (TextView) view.findViewById(R.id.title5);
		title6 = (TextView) view.findViewById(R.id.title6);
		title1.setTypeface(mTypeface);
		title2.setTypeface(mTypeface);
		title3.setTypeface(mTypeface);
		title4.setTypeface(mTypeface);
		title5.setTypeface(mTypeface);
		title6.setTypeface(mTypeface);
		summary1.setTypeface(mTypeface);
		summary2.setTypeface(mTypeface);
		summary3.setTypeface(mTypeface);
		summary4.setTypeface(mTypeface);
		summary5.setTypeface(mTypeface);
		summary6.setTypeface(mTypeface);
		title1.setTextColor(KPlusApp.quickTitle);
		title2.setTextColor(KPlusApp.quickTitle);
		title3.setTextColor(KPlusApp.quickTitle);
		title4.setTextColor(KPlusApp.quickTitle);
		title5.setTextColor(KPlusApp.quickTitle);
		title6.setTextColor(KPlusApp.quickTitle);
		summary1.setTextColor(KPlusApp.quickSummary);
		summary2.setTextColor(KPlusApp.quickSummary);
		summary3.setTextColor(KPlusApp.quickSummary);
		summary4.setTextColor(KPlusApp.quickSummary);
		summary5.setTextColor(KPlusApp.quickSummary);
		summary6.setTextColor(KPlusApp.quickSummary);



		
		
		
		// Each boolean falls back to a resource default, except the hint setting, whose default
		// comes from the current keyboard theme. Key size is an int whose default is parsed from a
		// string resource with Integer.parseInt.
		useBigText = sp.getBoolean(context.getString(R.string.settings_key_use_big_text_size), context.getResources().getBoolean(R.bool.settings_default_use_big_text_size));
		showHint = sp.getBoolean(context.getString(R.string.settings_key_show_hint_text_key), KeyboardThemeFactory.getCurrentKeyboardTheme(mContext.getApplicationContext()).getShowHint());
		soundOn = sp.getBoolean(context.getString(R.string.settings_key_sound_on), context.getResources().getBoolean(R.bool.settings_default_sound_on));
		vibrateOn = sp.getBoolean(context.getString(R.string.settings_key_vibrate_on), context.getResources().getBoolean(R.bool.settings_default_vibrate_on));
		keySize = sp.getInt(context.getString(R.string.settings_key_zoom_factor_keys), Integer.parseInt(context.getResources().getString(R.string.settings_default_keyboard_height_factor)));
		// Selects exactly one size button. A stored value other than 0, 1 or 2 leaves all three
		// unselected; for example keySize 1 selects only btnM.
		switch (keySize) {
		case 0:
			//small
			btnS.setSelected(true);
			btnM.setSelected(false);
			btnB.setSelected(false);
			break;
			
		case 1:
			//medium
			btnS.setSelected(false);
			btnM.setSelected(true);
			btnB.setSelected(false);
			
			break;
			
		case 2:
			//big
			btnS.setSelected(false);
			btnM.setSelected(false);
			btnB.setSelected(true);
			break;
		}
		
		
		
		
		// Initial state goes through the same setSummary that onClick uses. Nothing is written to
		// preferences during setup.
		setSummary(summary1,useBigText);
		setSummary(summary2,showHint);
		setSummary(summary3,soundOn);
		setSummary(summary4,vibrateOn);
		checkBox1.setChecked(useBigText);
		checkBox2.setChecked(showHint);
		checkBox3.setChecked(soundOn);
		checkBox4.setChecked(vibrateOn);
		// The setting rows play no system click sound when tapped.
		button1.setSoundEffectsEnabled(false);
		button2.setSoundEffectsEnabled(false);
		button3.setSoundEffectsEnabled(false);
		button4.setSoundEffectsEnabled(false);
		button6.setSoundEffectsEnabled(false);
		
		// All eight clickable views share this popup as their listener, and onClick tells them
		// apart by view ID.
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button6.setOnClickListener(this);
		btnS.setOnClickListener(this);
		btnM.setOnClickListener(this);
		btnB.setOnClickListener(this);
				
		setContentView(view);
	}
	
	/**
	 * Chooses the text by the view's ID, so it only works for the summary views inflated here. The
	 * first two rows switch between on and off text. Summaries 3 and 4 are shown when on and
	 * hidden when off.
	 */
	private void setSummary(TextView summary, boolean isChecked){
		
		switch (summary.getId()) {
		case R.id.summary:
			if(isChecked){
				//ON
				summary.setText(mContext.getText(R.string.use_big_text_size_on_summary));
			}else{
				//OFF
				summary.setText(mContext.getText(R.string.use_big_text_size_off_summary));
			}
			break;

		case R.id.summary2:
			if(isChecked){
				//ON
				summary.setText(mContext.getText(R.string.show_hint_text_on_summary));
			}else{
				//OFF
				summary.setText(mContext.getText(R.string.show_hint_text_off_summary));
			}
			break;
		// Summaries 3 and 4 keep the text from the layout; only their visibility follows the flag,
		// and GONE also frees the space they took.
		case R.id.summary3:
			if(isChecked){
				//on
				summary.setVisibility(View.VISIBLE);
			}else{
				summary.setVisibility(View.GONE);
			}
			break;
		case R.id.summary4:
			if(isChecked){
				//on
				summary.setVisibility(View.VISIBLE);
			}else{
				summary.setVisibility(View.GONE);
			}
			
			break;
		}
		
		
	}
	
	public ScrollView getScrollView(){
		return mSrollView;
	}

	@Override
	public void onClick(View v) {
		// Each toggle follows the same order: flip the cached flag, update checkbox and summary,
		// commit, then notify KPlusApp.app with the key. Because the commit comes first, the
		// listener reads the new value from sp.
		switch (v.getId()) {
		
		case R.id.button1:
			// Example: if useBigText is true it becomes false, checkBox1 clears, summary1 shows
			// the off text and false is committed.
			useBigText = !useBigText;
			checkBox1.setChecked(useBigText);
			setSummary(summary1,useBigText);
			editor.putBoolean(mContext.getString(R.string.settings_key_use_big_text_size), useBigText);
			editor.commit();
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_use_big_text_size));
			break;
			
		case R.id.button2:
			showHint = !showHint;
			checkBox2.setChecked(showHint);
			setSummary(summary2,showHint);
			editor.putBoolean(mContext.getString(R.string.settings_key_show_hint_text_key), showHint);
			editor.commit();
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_show_hint_text_key));
			break;
			
		case R.id.button3:
			soundOn = !soundOn;
			checkBox3.setChecked(soundOn);
			setSummary(summary3,soundOn);
			editor.putBoolean(mContext.getString(R.string.settings_key_sound_on), soundOn);
			editor.commit();
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_sound_on));
			break;
			
		case R.id.button4:
			vibrateOn = !vibrateOn;
			checkBox4.setChecked(vibrateOn);
			setSummary(summary4,vibrateOn);
			editor.putBoolean(mContext.getString(R.string.settings_key_vibrate_on), vibrateOn);
			editor.commit();
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_vibrate_on));
			break;
			
		
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity. The
		// popup is not dismissed here.
		case R.id.button6:
			Intent intent = new Intent();
			intent.setClass(mContext, GeneralSettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			break;
			
		// Size buttons write 0, 1 or 2 under the same key the constructor reads, then move the
		// selection so exactly one button is selected before notifying KPlusApp.app.
		case R.id.btnSmall: 
			editor.putInt(mContext.getString(R.string.settings_key_zoom_factor_keys), 0);
			editor.commit(); 
			btnS.setSelected(true);
			btnM.setSelected(false);
			btnB.setSelected(false);
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_zoom_factor_keys));
			break;
			
		case R.id.btnMedium: 
			editor.putInt(mContext.getString(R.string.settings_key_zoom_factor_keys), 1);
			editor.commit(); 
			btnS.setSelected(false);
			btnM.setSelected(true);
			btnB.setSelected(false);
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_zoom_factor_keys));
			break;
			
			
		case R.id.btnBig: 
			editor.putInt(mContext.getString(R.string.settings_key_zoom_factor_keys), 2);
			editor.commit(); 
			btnS.setSelected(false);
			btnM.setSelected(false);
			btnB.setSelected(true);
			KPlusApp.app.onSharedPreferenceChanged(sp, mContext.getString(R.string.settings_key_zoom_factor_keys));
			
			break;
	}
		
	}
}
