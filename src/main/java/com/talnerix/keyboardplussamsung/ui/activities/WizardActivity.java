/*
 * Guides the user through two keyboard setup steps: enabling the input method in system settings,
 * then choosing it as the default. onResume, refreshUi and onWindowFocusChanged read each step's
 * state from SetupSupport and set check or warning icons, using flags set in onClick to tell
 * whether the user has just come back from a step. Two observers on secure settings post delayed
 * messages: one relaunches the app while this activity is in the background, the other refreshes
 * the buttons while it is resumed. Once both steps are done, a fixed theme is stored, a test field
 * appears and the soft keyboard opens for it.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.receivers.NotificationReceiver;
import com.talnerix.keyboardplussamsung.ui.settings.setup.SetupSupport;
import com.talnerix.keyboardplussamsung.utils.Log;
import com.talnerix.keyboardplussamsung.utils.Util;

import java.util.Calendar;

public class WizardActivity extends ActionBarActivity implements OnClickListener {
	private SharedPreferences sp;
	private Editor editor;
	private Button btnEnable, btnSetActive, btnTheme;
	private TextView txtWarnning, txtWarnning2, notWorking;
	private NotificationManager mNotificationManager;
	/**
	 * hasStartedSetupOne and hasStartedSetupTwo are set when onClick sends the user into a step,
	 * so later callbacks can show a warning if that step is still unfinished. isRunning is true
	 * from onResume to onPause and gates both observers. clickedActive makes onWindowFocusChanged
	 * skip the one focus change caused by the input method picker.
	 */
	private boolean hasStartedSetupOne, hasStartedSetupTwo, isRunning,
			clickedActive;
	/**
	 * Each handler only reads its own codes, so this value can equal KEY_MESSAGE_RETURN_TO_APP,
	 * which goes to a different handler.
	 */
	private static final int KEY_MESSAGE_REFRESH_UI = 446;
	private static final int KEY_MESSAGE_UNREGISTER_LISTENER = 447;

	// /////// TEST ///////////////
	private EditText testEdit;
	/**
	 * Set only by the dialog's OK button. The dismiss listener finishes the activity whenever it
	 * is false, which covers Exit, the back key and any other cancel of the dialog.
	 */
	private boolean wasOk;

	private AlertDialog alert;
	private AlertDialog alertTheme;

	private Typeface mTypeface;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets a transparent window background.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setLogEnabled(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wizard);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();
		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");

		btnEnable = (Button) findViewById(R.id.btnEnable);
		btnSetActive = (Button) findViewById(R.id.btnSetActiveKeyboard);
		txtWarnning = (TextView) findViewById(R.id.warningTxt);
		txtWarnning2 = (TextView) findViewById(R.id.warningTxt2);
		btnTheme = (Button) findViewById(R.id.btnThemeManager);

		testEdit = (EditText) findViewById(R.id.testEditView);
		notWorking = (TextView) findViewById(R.id.notWorking);

		// Enabled only in refreshUi, once step two is seen as complete after the user started it.
		btnTheme.setEnabled(false);

		btnEnable.setTypeface(mTypeface);
		btnSetActive.setTypeface(mTypeface);
		btnTheme.setTypeface(mTypeface);
		txtWarnning.setTypeface(mTypeface);
		txtWarnning2.setTypeface(mTypeface);
		notWorking.setTypeface(mTypeface);
		notWorking.setOnClickListener(this);

		// Kept for mGetBackHereHandler. getLaunchIntentForPackage returns null when the package
		// has no launcher entry, which is why the handler checks for null before relaunching.
		mBaseContext = getBaseContext();
		mReLaunchTaskIntent = getPackageManager().getLaunchIntentForPackage(
				getPackageName());
		// Both observers watch all of Settings.Secure, including descendant URIs. They are
		// registered on the application context, and unregisterSettingsObserverNow removes them
		// the same way.
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.Secure.CONTENT_URI, true, mSecureSettingsChanged);
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.Secure.CONTENT_URI, true, mSecureSettingsChanged2);
		// The return to the app ends after 7.5 minutes also when the enable button is not tapped.
		mGetBackHereHandler.sendMessageDelayed(mGetBackHereHandler.obtainMessage(KEY_MESSAGE_UNREGISTER_LISTENER), 450000L);

		btnEnable.setOnClickListener(this);
		btnSetActive.setOnClickListener(this);
		btnTheme.setOnClickListener(this);
		// This dialog is shown only by onBackPressed while setup is incomplete.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView msg = new TextView(this);
		msg.setText("You did not set Keyboard Plus. Go back and set Keyboard Plus?");
		msg.setPadding(10, 10, 10, 10);
		msg.setGravity(Gravity.CENTER);
		msg.setTextSize(18f);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			msg.setTextColor(getResources().getColor(android.R.color.white));
		}
		builder.setView(msg);
		builder.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								wasOk = true;
								dialog.cancel();
							}
						})
				.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();

							}
						});

		alert = builder.create();
		// Resets wasOk on both branches, so every showing of the dialog starts from false.
		alert.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!wasOk) {
					finish();
					wasOk = false;
				} else {
					wasOk = false;
				}

			}
		});

		// Besides posting the notification, this starts LauncherActivity and sets
		// mNotificationManager. onClick and refreshUi later use that field to cancel the
		// notification, so this call must come first.
		sendNotification("Keyboard Plus isn't setup",
				"Tap here to continue the process.");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// started here, as onStop ends it, so a return from system settings is tracked again
		FlurryAgent.onStartSession(this, Util.FLURRY);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onResume() {
		super.onResume();
		// The activity is already visible, so a pending relaunch from mSecureSettingsChanged is
		// dropped.
		mGetBackHereHandler.removeMessages(KEY_MESSAGE_RETURN_TO_APP);
		isRunning = true;
		Log.d("WIZARD", "on_resume");

		txtWarnning.setVisibility(View.GONE);
		txtWarnning2.setVisibility(View.GONE);
		// The first two blocks set the buttons from the current setup state. The hasStarted blocks
		// below then override them with a warning icon when the user came back from a step without
		// finishing it.
		if (isStepOneCompleted()) {
			btnEnable.setEnabled(false);
			btnEnable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
			btnEnable.setClickable(false);
		} else {
			btnEnable.setEnabled(true);
			btnEnable.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			btnEnable.setClickable(true);
		}
		if (isStepTwoCompleted()) {
			btnSetActive.setEnabled(false);
			btnSetActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
			btnSetActive.setClickable(false);
			btnEnable.setVisibility(View.GONE);
			btnSetActive.setVisibility(View.GONE);
			testEdit.setVisibility(View.VISIBLE);
			currentKeyboard();
			showKeyboard();
		} else {
			if (isStepOneCompleted()) {
				btnSetActive.setEnabled(true);
			} else {
				btnSetActive.setEnabled(false);
			}
			btnSetActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			btnSetActive.setClickable(true);
		}

		if (hasStartedSetupOne) {
			if (!isStepOneCompleted()) {
				btnEnable.setEnabled(true);
				btnEnable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_invalid, 0, 0, 0);
				txtWarnning.setVisibility(View.VISIBLE);
				btnEnable.setClickable(true);
			} else {
				btnEnable.setEnabled(false);
				btnEnable.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
				btnEnable.setClickable(false);
				btnSetActive.setEnabled(true);
				txtWarnning.setVisibility(View.GONE);
			}
			// Cleared so the step-one warning shows once per attempt. hasStartedSetupTwo is not
			// cleared here, so a later resume shows its warning again.
			hasStartedSetupOne = false;
		}

		if (hasStartedSetupTwo) {
			if (!isStepTwoCompleted()) {
				btnSetActive.setEnabled(true);
				btnSetActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_invalid, 0, 0, 0);
				txtWarnning2.setVisibility(View.VISIBLE);
				btnSetActive.setClickable(true);
			} else {
				btnSetActive.setEnabled(false);
				btnSetActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
				btnSetActive.setClickable(false);
				txtWarnning2.setVisibility(View.GONE);
				btnEnable.setVisibility(View.GONE);
				btnSetActive.setVisibility(View.GONE);
				testEdit.setVisibility(View.VISIBLE);
				currentKeyboard();
				showKeyboard();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Opening the input method picker takes window focus. The first focus change after that
		// tap is consumed by resetting clickedActive.
		if (!clickedActive) {
			if (hasStartedSetupTwo) {
				if (!isStepTwoCompleted()) {
					btnSetActive.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_invalid, 0, 0, 0);
					txtWarnning2.setVisibility(View.VISIBLE);
					btnSetActive.setClickable(true);
					btnSetActive.setEnabled(true);

				}
				// Schedules one alarm two hours ahead, broadcasting to NotificationReceiver,
				// unless alert_rate is true. The PendingIntent always uses request code 0 and the
				// same action, so repeated focus changes reuse it and the alarm is replaced rather
				// than added.
				if (isStepOneCompleted() && isStepTwoCompleted() && !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("alert_rate", false)) {
					AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(this, NotificationReceiver.class);
					intent.setAction("com.example.alarm.main.ACTION");
					PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

					// Set the alarm to go off two hours from now
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					calendar.add(Calendar.HOUR, 2);

					alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
				}

			}
			// shown_alert is saved to preferences, so KInfoActivity opens only once per install
			// data.
			if (!sp.getBoolean("shown_alert", false)) {
				startActivity(new Intent(this, KInfoActivity.class));
				editor.putBoolean("shown_alert", true);
				editor.commit();
			}
		} else {
			clickedActive = false;
		}
	}

	/**
	 * Takes focus at once, then waits 200 ms before asking for the forced soft input, so the field
	 * has focus when the request arrives.
	 */
	private void showKeyboard() {
		testEdit.requestFocus();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(testEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	/**
	 * Stores a fixed theme id under the theme key, then calls the app's preference listener
	 * directly with that same key.
	 */
	private void currentKeyboard() {
		editor.putString(getString(R.string.settings_key_keyboard_theme_key),
				"ac8ea510-ca66-11e1-9b23-0800200c9a100");
		editor.commit();
		KPlusApp.app.onSharedPreferenceChanged(sp,
				getString(R.string.settings_key_keyboard_theme_key));
	}

	@Override
	protected void onPause() {
		super.onPause();
		isRunning = false;
		// Closes any soft input that showKeyboard opened for the test field.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(testEdit.getWindowToken(), 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics session that onStart opened.
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes both settings observers and any pending unregister message.
		unregisterSettingsObserverNow();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnEnable:
			mGetBackHereHandler.removeMessages(KEY_MESSAGE_UNREGISTER_LISTENER);
			// 450000 ms is 7.5 minutes. After that the observer that brings the app back is
			// removed, which stops the automatic return to the app. Removing the old message first
			// means each tap restarts the full interval.
			mGetBackHereHandler.sendMessageDelayed( mGetBackHereHandler.obtainMessage(KEY_MESSAGE_UNREGISTER_LISTENER), 450000L);
			Intent startSettings = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
			// context, not an activity.
			startSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				getApplicationContext().startActivity(startSettings);
				// Set only when the settings screen starts, so the warning logic in onResume runs
				// only after a real attempt. The hint toast below shows in both cases.
				hasStartedSetupOne = true;
			} catch (final ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(),
						R.string.setup_wizard_step_one_action_error_no_settings_activity,
						Toast.LENGTH_LONG).show();
			}
			Toast.makeText(this, "Select 'Keyboard Plus' from the list",
					Toast.LENGTH_LONG).show();
			break;
		case R.id.btnSetActiveKeyboard:
			// Step two is offered only after step one. Otherwise the user only gets a toast.
			if (isStepOneCompleted()) {
				clickedActive = true;
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showInputMethodPicker();
				hasStartedSetupTwo = true;
				// Also marks step one as started, so the next onResume checks both steps again.
				hasStartedSetupOne = true;
				Toast.makeText(this, "Select 'Keyboard Plus' from the list",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, "Please review step one first",
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnThemeManager:
			// Removes the setup notification by the id that sendNotification uses. first_time_test
			// is written as false after the theme activity is started.
			mNotificationManager.cancel(784512);
			Intent intent = new Intent(this, ThemeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			startActivity(intent);
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			Editor editor = sp.edit();
			editor.putBoolean("first_time_test", false);
			editor.commit();
			break;
		case R.id.notWorking:
			startActivity(new Intent(this, KHelpActivity.class));
			break;
		}
	}

	/**
	 * Run through mUiHandler only while the activity is resumed. Unlike onResume, it shows the
	 * step-one warning whenever step one is incomplete, and it is the only place that enables the
	 * theme button and cancels the notification.
	 */
	private void refreshUi() {
		if (!isStepOneCompleted()) {
			btnEnable.setEnabled(true);
			btnEnable.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_invalid, 0, 0, 0);
			txtWarnning.setVisibility(View.VISIBLE);
			btnEnable.setClickable(true);
		} else {
			btnEnable.setEnabled(false);
			btnEnable.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_check, 0, 0, 0);
			btnEnable.setClickable(false);
			txtWarnning.setVisibility(View.GONE);
		}
		hasStartedSetupOne = false;
		if (isStepTwoCompleted()) {
			btnSetActive.setEnabled(false);
			btnSetActive.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_check, 0, 0, 0);
			btnSetActive.setClickable(false);
			btnSetActive.setVisibility(View.GONE);
			btnEnable.setVisibility(View.GONE);
			testEdit.setVisibility(View.VISIBLE);
			currentKeyboard();
			showKeyboard();
		} else {
			if (isStepOneCompleted()) {
				btnSetActive.setEnabled(true);
			} else {
				btnSetActive.setEnabled(false);
			}
			btnSetActive.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			btnSetActive.setClickable(true);
		}
		if (hasStartedSetupTwo) {
			if (!isStepTwoCompleted()) {
				btnSetActive.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_invalid, 0, 0, 0);
				txtWarnning2.setVisibility(View.VISIBLE);
				btnSetActive.setClickable(true);
				btnSetActive.setEnabled(true);
			} else {
				btnSetActive.setEnabled(false);
				btnSetActive.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_check, 0, 0, 0);
				btnSetActive.setClickable(false);
				txtWarnning2.setVisibility(View.GONE);
				btnTheme.setEnabled(true);
				mNotificationManager.cancel(784512);
				btnSetActive.setVisibility(View.GONE);
				btnEnable.setVisibility(View.GONE);
				testEdit.setVisibility(View.VISIBLE);
				currentKeyboard();
				showKeyboard();
			}
		}
	}

	@SuppressLint("ResourceAsColor")
	private void sendNotification(String title, String msg) {

		// The same id is passed to every cancel call in this activity.
		int mId = 784512;
		Intent newsIntent = new Intent();
		newsIntent.setClass(this, LauncherActivity.class);
		newsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(newsIntent);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The request code is 0 with no flags, so each call builds on the same PendingIntent.
		// Because of setAutoCancel, the notification is removed when tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				newsIntent, 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setWhen(System.currentTimeMillis())
				.setContentText(msg).setAutoCancel(true);
		mBuilder.setContentIntent(contentIntent);
		Notification note = mBuilder.build();
		// Adds the default light pattern to the notification's defaults.
		note.defaults |= Notification.DEFAULT_LIGHTS;
		mNotificationManager.notify(mId, note);
	}

	private boolean isStepOneCompleted() {
		return SetupSupport.isThisKeyboardEnabled(this);
	}

	private boolean isStepTwoCompleted() {
		return SetupSupport.isThisKeyboardSetAsDefaultIME(this);
	}

	// Brings the app back to the front when secure settings change while it is in the background.
	private static final int KEY_MESSAGE_RETURN_TO_APP = 446;

	private Context mBaseContext = null;
	private Intent mReLaunchTaskIntent = null;
	/**
	 * A Handler made with no arguments binds to the looper of the thread that builds the activity.
	 * Messages from the observers therefore run there, not on the observers' threads.
	 */
	private Handler mGetBackHereHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case KEY_MESSAGE_RETURN_TO_APP:
				if (mReLaunchTaskIntent != null && mBaseContext != null) {
					mBaseContext.startActivity(mReLaunchTaskIntent);
				}
				return;
			case KEY_MESSAGE_UNREGISTER_LISTENER:
				// only the observer that pulls the app back; the one that refreshes the buttons
				// stays until onDestroy
				getApplicationContext().getContentResolver()
						.unregisterContentObserver(mSecureSettingsChanged);
				return;
			}

		}
	};

	/**
	 * With a null handler, onChange runs on the thread that delivers the change. Removing the
	 * pending message before sending a new one debounces: three changes within 50 ms lead to a
	 * single relaunch, 50 ms after the last one.
	 */
	private final ContentObserver mSecureSettingsChanged = new ContentObserver(
			null) {
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d("CHANGE", "CHANGE_1 before");
			// A relaunch is scheduled only while the activity is not resumed.
			if (!isRunning) {
				Log.d("CHANGE", "CHANGE_1");
				mGetBackHereHandler.removeMessages(KEY_MESSAGE_RETURN_TO_APP);
				mGetBackHereHandler.sendMessageDelayed(mGetBackHereHandler
						.obtainMessage(KEY_MESSAGE_RETURN_TO_APP), 50);
			}
		}
	};

	private final Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case KEY_MESSAGE_REFRESH_UI:
				Log.d("CHANGE", "CHANGE_1 before");
				// While paused, the refresh is skipped, because onResume rebuilds the same state
				// when the user comes back.
				if (isRunning) {
					refreshUi();
				}
				return;
			}

		}
	};

	/**
	 * Unlike mSecureSettingsChanged, this observer always posts. The 50 ms delay plus
	 * removeMessages collapse a burst of changes into one refresh.
	 */
	private final ContentObserver mSecureSettingsChanged2 = new ContentObserver(
			null) {
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d("CHANGE", "CHANGE_2");
			mUiHandler.removeMessages(KEY_MESSAGE_REFRESH_UI);
			mUiHandler.sendMessageDelayed(mUiHandler
					.obtainMessage(KEY_MESSAGE_REFRESH_UI), 50);
		}
	};

	private void unregisterSettingsObserverNow() {
		// This cancels the delayed unregister request from onCreate or btnEnable so it cannot fire
		// after an early unregister.
		mGetBackHereHandler.removeMessages(KEY_MESSAGE_UNREGISTER_LISTENER);
		// Also called from onDestroy.
		if (getApplicationContext() != null) {
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(mSecureSettingsChanged);
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(mSecureSettingsChanged2);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With both steps done, this posts the theme manager notification, finishes, opens the
		// home screen and ends the process. Otherwise the confirmation dialog from onCreate is
		// shown.
		if (isStepOneCompleted() && isStepTwoCompleted()) {
			sendNotification("K+ Theme Manager",
					"Tap here to see the theme manager.");
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			System.exit(0);
		} else {
			alert.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The menu key is consumed; every other key goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
