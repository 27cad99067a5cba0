/*
 * Shows the keyboard's general settings as an always-expanded list of four groups, each backed by
 * a list of row descriptors built in onCreate. Each row is drawn as a navigation arrow, a checkbox
 * or a seek bar, and tapping a row's button opens another screen, flips a boolean preference, or
 * starts a mail or share chooser. Every toggle and slider change is committed through one shared
 * SharedPreferences editor and then handed to the application object's onSharedPreferenceChanged
 * handler. In the sound and vibration group, each intensity slider is hidden while its switch is
 * off, so visible child positions are remapped onto list indexes before drawing and click
 * handling. If the keyboard is not both enabled and set as the default input method, the screen
 * closes and relaunches the launcher in a fresh task.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.settings.setup.SetupSupport;
import com.talnerix.keyboardplussamsung.utils.Workarounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener only for the back button; row taps go to per-row
 * ExpandableButtonClickListener instances created by the adapter.
 */
public class GeneralSettingsActivity extends ActionBarActivity implements
		View.OnClickListener
{

	/**
	 * Row descriptors for groups 0 to 3, in the same order as GROUP; the adapter's switch
	 * statements depend on this order and on each item's index within its list.
	 */
	private List<DataHolderExpandable> writingList;
	private List<DataHolderExpandable> appList;
	private List<DataHolderExpandable> svList;
	private List<DataHolderExpandable> helpList;

	private TextView txtTitle;
	private ListView mListView;
	private ExpandableListView mExpandableListView;
	private ExpandableListAdapter mExpandableAdaper;

	private ImageButton backButton;

	private Typeface mTypeface;
	private Typeface mTypefaceSimple;

	/**
	 * Group headers, indexed by group position; its length is the group count the adapter reports.
	 */
	private String[] GROUP = { "Writing Experience", "Appearance",
			"Sound & Vibration", "Help" };

	private Vibrator mVibrator;
	/**
	 * Written only by the sound seek bar listener, as the slider value or -1 when custom volume is
	 * switched off.
	 */
	private int mSoundVolume;
	private AudioManager mAudioManager;

	/**
	 * One editor and preferences instance shared by all inner listeners; each write is followed by
	 * commit, so it is saved before the change handler is notified.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Hiding the title is wrapped so a failure here does not stop the layout from being set
		// below.
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getSupportActionBar().hide();
		}
		catch (Exception e)
		{
		}
		setContentView(R.layout.activity_general_settings);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();

		// Within each list, the index of an item is the child position that getChildView and the
		// click listener switch on, so reordering items means updating those switches too.
		writingList = new ArrayList<>();
		writingList.add(new DataHolderExpandable(R.drawable.ic_language,
				"Keyboard Language", "Set the language of the keyboard", true,
				false, false));
		writingList.add(new DataHolderExpandable(R.drawable.ic_autospace,
				"Add space automatically",
				"Inserts spaces after commas and periods", false, true, false));
		writingList.add(new DataHolderExpandable(R.drawable.ic_autocaps,
				"Automatically capitalize letters",
				"Capitalizes letters after a period", false, true, false));
		writingList.add(new DataHolderExpandable(R.drawable.ic_keypops, 
				"Show key pop-ups",
				"Use this to see what you\u2019re typing", false, true, false));

		appList = new ArrayList<>();
		appList.add(new DataHolderExpandable(R.drawable.ic_theme_manager,
				"Theme Manager", "Choose the best skin for you", true, false,
				false));
		appList.add(new DataHolderExpandable(R.drawable.ic_font,
				"Keyboard font", "Select your favorite font", true, false,
				false));
		appList.add(new DataHolderExpandable(R.drawable.ic_keyboard_size,
				"Keyboard size", "Adjust the size of your keyboard", true, false,
				false));
		appList.add(new DataHolderExpandable(R.drawable.ic_emoji_style,
				"Emoji style", "Get the best set of emojis for you", true,
				false, false));
		appList.add(new DataHolderExpandable(R.drawable.ic_rainbow,
				"Colorful key pop-ups", "Get a rainbow effect on your letters",
				false, true, false));
		appList.add(new DataHolderExpandable(R.drawable.ic_symbols, 
				"Show symbols on keys", "View all the symbols and punctuation",
				false, true, false));
		appList.add(new DataHolderExpandable(R.drawable.ic_larger_font,
				"Larger font", "Increase the size of the font", false, true,
				false));

		svList = new ArrayList<>();
		svList.add(new DataHolderExpandable(R.drawable.ic_sound_gallery,
				"Sound Gallery", "Choose the best key sound", true, false,
				false));
		svList.add(new DataHolderExpandable(R.drawable.ic_sound_touch, 
				"Sound on touch",
				"Activate sounds on key press", false, true, false));
		// Intensity rows use an empty summary because slider rows hide the summary view.
		svList.add(new DataHolderExpandable(R.drawable.ic_intensity,
				"Sound intensity", "", false, false, true));
		svList.add(new DataHolderExpandable(R.drawable.ic_vibration,
				"Vibration on touch", "Activate vibrations on key press",
				false, true, false));
		svList.add(new DataHolderExpandable(R.drawable.ic_intensity,
				"Vibration intensity", "", false, false, true));

		helpList = new ArrayList<>();
		helpList.add(new DataHolderExpandable(R.drawable.ic_upgrade,
				"Upgrade to full version",
				"Get unlimited access to premium features", true, false, false));
		helpList.add(new DataHolderExpandable(R.drawable.ic_faq,
				"Frequently asked questions",
				"All your questions are answered here", true, false, false));
		helpList.add(new DataHolderExpandable(R.drawable.ic_msg, 
				"Send us a message",
				"Get in touch with us on any matter", true, false, false));
		helpList.add(new DataHolderExpandable(R.drawable.ic_share,
				"Share Keyboard Plus", "Send this keyboard to your friends",
				true, false, false));
		helpList.add(new DataHolderExpandable(R.drawable.ic_about,
				"About Keyboard Plus",
				"Build version information for debugging", true, false, false));

		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Bold_0.ttf");

		mTypefaceSimple = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");

		txtTitle = (TextView) findViewById(R.id.title);

		mListView = (ListView) findViewById(R.id.listView);

		mExpandableListView = (ExpandableListView) findViewById(
				R.id.listViewExpandable);

		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		mExpandableAdaper = new ExpandableListAdapter(this);
		mExpandableListView.setAdapter(mExpandableAdaper);

		txtTitle.setTypeface(mTypefaceSimple);

		// Setup needs both steps; if either is missing, this screen closes and the launcher starts
		// with CLEAR_TASK and NEW_TASK, so it becomes the root of a new task with no settings
		// screen behind it.
		if (isStepOneCompleted() && isStepTwoCompleted())
		{

		}
		else
		{
			finish();
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Step one: the keyboard is enabled in the system input settings, as reported by SetupSupport.
	 */
	private boolean isStepOneCompleted()
	{
		return SetupSupport.isThisKeyboardEnabled(this);
	}

	/**
	 * Step two: the keyboard is the current default input method.
	 */
	private boolean isStepTwoCompleted()
	{
		return SetupSupport.isThisKeyboardSetAsDefaultIME(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_button:
			this.finish();
			break;
		}
	}

	/**
	 * The menu key is consumed by returning true, so no options menu opens; all other keys follow
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a readable device label for the support mail body, e.g. manufacturer "foo" and model
	 * "X1" give "Foo X1", while a model that already begins with the manufacturer is returned on
	 * its own with its first letter capitalized.
	 */
	public String getDeviceName()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The prefix check is case-sensitive, so the manufacturer is added whenever its exact
		// spelling is not at the start of the model.
		if (model.startsWith(manufacturer))
		{
			return capitalize(model);
		}
		else
		{
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest as is, e.g. "foo bar" becomes "Foo
	 * bar"; null or empty input gives an empty string.
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0)
		{
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first))
		{
			return s;
		}
		else
		{
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Describes one settings row: icon resource, title, summary, and which control it shows.
	 */
	private class DataHolderExpandable
	{
		private int drawable;
		private String title;
		private String summary;
		/**
		 * getChildView tests these in order: arrow first, then check, and otherwise shows a
		 * slider, so a row with every flag false is drawn as a slider.
		 */
		boolean hasArrow;
		boolean hasCheck;
		boolean hasSlider;

		public DataHolderExpandable(int drawable, String title, String summary,
				boolean hasArrow, boolean hasCheck, boolean hasSlider)
		{
			super();
			this.drawable = drawable;
			this.title = title;
			this.summary = summary;
			this.hasArrow = hasArrow;
			this.hasCheck = hasCheck;
			this.hasSlider = hasSlider;
		}

		public int getDrawable()
		{
			return drawable;
		}

		public void setDrawable(int drawable)
		{
			this.drawable = drawable;
		}

		public boolean hasCheck()
		{
			return hasCheck;
		}

		public boolean hasSlider()
		{
			return hasSlider;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getSummary()
		{
			return summary;
		}

		public void setSummary(String summary)
		{
			this.summary = summary;
		}

		public boolean hasArrow()
		{
			return hasArrow;
		}

		public void setHasArrow(boolean hasArrow)
		{
			this.hasArrow = hasArrow;
		}

	}

	/**
	 * Adapter over the four row lists; it reads the preferences directly on every count and view
	 * request, so notifyDataSetChanged is enough to show or hide the intensity rows.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter
	{

		private Context context;

		public ExpandableListAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getGroupCount()
		{
			return GROUP.length;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			int count = 0;
			switch (groupPosition)
			{
			case 0:
				count = writingList.size();
				break;
			case 1:
				count = appList.size();
				break;
			// Sound and vibration count changes with the two switches, as each intensity slider is
			// shown only while its switch is on.
			case 2:
				boolean soundOn = sp.getBoolean(getString(R.string.settings_key_sound_on),
						getResources().getBoolean(R.bool.settings_default_sound_on));
				boolean vibrateOn = sp.getBoolean(getString(R.string.settings_key_vibrate_on),
						getResources().getBoolean(R.bool.settings_default_vibrate_on));
				// Both on gives all 5 rows, both off gives 3 (gallery, sound switch, vibration
				// switch), and one on gives 4; this relies on the two intensity rows being at
				// indexes 2 and 4.
				if(soundOn && vibrateOn)
				{
					count = svList.size();
				}
				else if(!soundOn && !vibrateOn)
				{
					count = svList.size() - 2;
				}
				else
					count = svList.size() - 1;

				break;
			case 3:
				count = helpList.size();
				break;
			}
			return count;
		}

		/**
		 * Group positions outside 0 to 3 would throw here, since GROUP has four entries.
		 */
		@Override
		public String getGroup(int groupPosition)
		{
			return GROUP[groupPosition];
		}

		/**
		 * Returns null for a group position outside 0 to 3; the child position must already be an
		 * index into the list, which getChildView ensures by remapping first.
		 */
		@Override
		public DataHolderExpandable getChild(int groupPosition, int childPosition)
		{
			DataHolderExpandable data = null;
			switch (groupPosition)
			{
			case 0:
				data = writingList.get(childPosition);
				break;
			case 1:
				data = appList.get(childPosition);
				break;
			case 2:
				data = svList.get(childPosition);
				break;
			case 3:
				data = helpList.get(childPosition);
				break;

			}
			return data;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		/**
		 * Child ids are the child position, so they are unique only within a group.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		/**
		 * Each group is expanded as its header is drawn, which keeps every group open.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent)
		{
			((ExpandableListView) parent).expandGroup(groupPosition);
			String group = getGroup(groupPosition);

			// Recycled header views are reused; a new one is inflated only when none is supplied.
			if (convertView == null)
			{
				LayoutInflater infalInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.group_item, null);
			}

			TextView item = (TextView) convertView.findViewById(R.id.title);
			item.setTypeface(mTypeface);

			item.setText(group);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * Draws one settings row, reusing the view holder stored in the tag of a recycled view.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent)
		{
			// Both switch states are read again here so the remap below matches the count
			// getChildrenCount reported.
			boolean soundOn = sp.getBoolean(getString(R.string.settings_key_sound_on),
					getResources().getBoolean(R.bool.settings_default_sound_on));
			boolean vibrateOn = sp.getBoolean(getString(R.string.settings_key_vibrate_on),
					getResources().getBoolean(R.bool.settings_default_vibrate_on));

			// Skip the hidden intensity rows so positions map onto svList
			if(!soundOn && !vibrateOn)
			{
				// With both off, the visible rows are 0, 1, 2; visible row 2 becomes index 3, the
				// vibration switch, skipping the sound intensity slider.
				if(childPosition == 2 && groupPosition == 2)
				{
					childPosition = 3;
				}
			}

			if(!soundOn && vibrateOn)
			{
				// With only vibration on, visible rows 0 to 3 become indexes 0, 1, 3, 4, skipping
				// the sound intensity slider. With only sound on, no remap is needed because the
				// hidden vibration slider is the last row.
				if((childPosition == 2 || childPosition == 3) && groupPosition == 2)
				{
					childPosition += 1;
				}
			}
			// From here on, childPosition is the index into the group's list, and it is that
			// index, not the visible position, that the click listener receives.
			final DataHolderExpandable item = getChild(groupPosition, childPosition);
			final ChildHolder holder;
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Finding every view once and keeping them in a holder stored in the tag avoids
			// repeated lookups when the list recycles rows.
			if (convertView == null)
			{
				convertView = infalInflater.inflate(R.layout.keyboard_settings_row, null);
				holder = new ChildHolder();

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.summary = (TextView) convertView.findViewById(R.id.summary);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar);
				holder.button = (Button) convertView.findViewById(R.id.button);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ChildHolder) convertView.getTag();
			}
			holder.title.setText(item.getTitle());
			holder.summary.setText(item.getSummary());
			holder.icon.setImageResource(item.getDrawable());
			holder.title.setTypeface(mTypefaceSimple);
			holder.summary.setTypeface(mTypefaceSimple);
			// The button is made visible again because a recycled view may come from a slider row
			// that hid it.
			holder.button.setVisibility(View.VISIBLE);

			// A new listener is attached on every bind, so it always carries the current group and
			// the remapped index instead of values from an earlier row.
			holder.button.setOnClickListener(new  ExpandableButtonClickListener(holder, groupPosition, childPosition));

			// All three branches set every control's visibility, since a recycled view may still
			// show the controls of a different row type.
			if (item.hasArrow())
			{
				holder.arrow.setVisibility(View.VISIBLE);
				holder.seekBar.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.summary.setVisibility(View.VISIBLE);
			}
			else if (item.hasCheck)
			{
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.seekBar.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.summary.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.arrow.setVisibility(View.INVISIBLE);
				holder.seekBar.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.summary.setVisibility(View.GONE);
				holder.button.setVisibility(View.INVISIBLE);
				// Slider rows exist only in group 2, so index 2 is sound intensity and index 4 is
				// vibration duration; the stored values fall back to 60 and 17 when none is saved.
				if(childPosition == 2)
				{
					holder.seekBar.setOnSeekBarChangeListener(new CustomSeekBarChangeListener(0));
					// The listener is set before the progress, so this listener is already
					// attached when the value is restored; it saves only when tracking stops, so
					// restoring does not write a value back.
					holder.seekBar.setProgress(sp.getInt(getString(R.string.settings_custom_sound_intensity), 60));
				}
				if(childPosition == 4)
				{
					holder.seekBar.setOnSeekBarChangeListener(new CustomSeekBarChangeListener(1));
					holder.seekBar.setProgress(sp.getInt(getString(R.string.settings_custom_vibrate_duration), 17));
				}
			}

			// Checkbox state comes from the stored preference each time, so a recycled checkbox
			// never keeps another row's tick.
			switch (groupPosition) {
				case 0:
					if(childPosition == 1)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								context.getString(R.string.settings_key_auto_space),
								context.getResources().getBoolean(R.bool.settings_default_auto_space)));
					}
					else if(childPosition == 2)
					{
						// Auto caps uses a literal key with default true, while the other toggles
						// take their keys and defaults from resources.
						holder.checkBox.setChecked(sp.getBoolean("auto_caps", true));
					}
					else if(childPosition == 3)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								context.getString(R.string.settings_key_key_press_shows_preview_popup),
								context.getResources().getBoolean(R.bool.settings_default_key_press_shows_preview_popup)));
					}
					break;
				case 1:
					if(childPosition == 4)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								getString(R.string.settings_key_rainbow),
								getResources().getBoolean(R.bool.settings_default_use_rainbow)));
					}
					else if(childPosition == 5)
					{
						// When nothing is saved, the default for symbols on keys comes from the
						// current keyboard theme's hint setting.
						holder.checkBox.setChecked(sp.getBoolean(
								context.getString(R.string.settings_key_show_hint_text_key),
								KeyboardThemeFactory.getCurrentKeyboardTheme(context.getApplicationContext()).getShowHint()));
					}
					else if(childPosition == 6)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								context.getString(R.string.settings_key_use_big_text_size),
								context.getResources().getBoolean(R.bool.settings_default_use_big_text_size)));
					}
					break;
				case 2:
					// Only the switch rows (indexes 1 and 3) set a checkbox here; intensity rows
					// use the seek bar instead.
					if(childPosition == 1)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								getString(R.string.settings_key_sound_on),
								getResources().getBoolean(R.bool.settings_default_sound_on)));
					}
					else if(childPosition == 3)
					{
						holder.checkBox.setChecked(sp.getBoolean(
								getString(R.string.settings_key_vibrate_on),
								getResources().getBoolean(R.bool.settings_default_vibrate_on)));
					}
					break;
			}

			return convertView;
		}

		/**
		 * Caches the views of one row layout; stored as the row view's tag.
		 */
		private class ChildHolder
		{
			private ImageView icon;
			private TextView title;
			private TextView summary;
			private ImageView arrow;
			private CheckBox checkBox;
			private SeekBar seekBar;
			private Button button;
		}

		/**
		 * Handles a tap on a row's button using the group and list index captured at bind time.
		 */
		private class ExpandableButtonClickListener implements View.OnClickListener
		{
			private int groupPosition;
			private int childPosition;
			private ChildHolder holder;

			public ExpandableButtonClickListener(ChildHolder holder, int groupPosition, int childPosition) {
				super();
				this.groupPosition = groupPosition;
				this.childPosition = childPosition;
				this.holder = holder;
			}

			/**
			 * Switch rows flip the checkbox, save the new value with commit, then pass the key to
			 * the application object's change handler, in that order, so the handler reads the
			 * committed value.
			 */
			@Override
			public void onClick(View v)
			{
				switch (groupPosition) {
					case 0:
						if(childPosition == 0)
						{
							Intent intent = new Intent(context, KChangeLanguageActivity.class);
							context.startActivity(intent);
						}
						else if(childPosition == 1)
						{
							// The new value is the opposite of what the checkbox shows, which
							// getChildView last set from the stored preference.
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(
									context.getString(R.string.settings_key_auto_space), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, context.getString(R.string.settings_key_auto_space));
						}
						else if(childPosition == 2)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean("auto_caps", isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, "auto_caps");
						}
						else if(childPosition == 3)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(context.getString(R.string.settings_key_key_press_shows_preview_popup), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, context.getString(R.string.settings_key_key_press_shows_preview_popup));
						}
						break;
					case 1:
						if(childPosition == 0)
						{
							// The theme manager starts in a new task with CLEAR_TASK, clearing any
							// existing task it would join.
							Intent intent = new Intent(context, ThemeActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(intent);
						}
						else if(childPosition == 1)
						{
							Intent intent = new Intent(context, ChangeFontActivity.class);
							context.startActivity(intent);
						}
						else if(childPosition == 2)
						{
							Intent intent = new Intent(context, KChangeKeyboardSize.class);
							context.startActivity(intent);
						}
						else if(childPosition == 3)
						{
							Intent intent = new Intent(context, KEmojiSelectActivity.class);
							context.startActivity(intent);
						}
						else if(childPosition == 4)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(getString(R.string.settings_key_rainbow), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_key_rainbow));
						}
						else if(childPosition == 5)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(context.getString(
									R.string.settings_key_show_hint_text_key), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp,
									context.getString(R.string.settings_key_show_hint_text_key));
						}
						else if(childPosition == 6)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(context.getString(
									R.string.settings_key_use_big_text_size), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp,
									context.getString(R.string.settings_key_use_big_text_size));
						}
						break;
					case 2:
						// Index 2 is a slider row whose button is hidden, so no case handles it.
						if(childPosition == 0)
						{
							Intent intent = new Intent(context, KSoundGalleryActivity.class);
							startActivity(intent);
						}
						else if(childPosition == 1)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(getString(R.string.settings_key_sound_on), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_key_sound_on));
							// Refreshing the adapter makes getChildrenCount and getChildView
							// re-read the switch, adding or removing the matching intensity row.
							mExpandableAdaper.notifyDataSetChanged();
						}
						else if(childPosition == 3)
						{
							boolean isChecked = !holder.checkBox.isChecked();
							holder.checkBox.setChecked(isChecked);
							editor.putBoolean(getString(R.string.settings_key_vibrate_on), isChecked);
							editor.commit();
							KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_key_vibrate_on));
							mExpandableAdaper.notifyDataSetChanged();
						}
						break;
					case 3:
						if(childPosition == 0)
						{
							startActivity(new Intent(context, SubscribeActivity.class));
						}
						else if(childPosition == 1)
						{
							Intent intent = new Intent(context, KHelpActivity.class);
							startActivity(intent);							}
						else if(childPosition == 2)
						{
							// The app's own version name is read from its package info for the
							// mail body.
							PackageInfo pInfo = null;
							try
							{
								pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							}
							catch (PackageManager.NameNotFoundException e)
							{
								e.printStackTrace();
							}
							String version = pInfo.versionName;

							// The mailto URI carries a fixed subject plus a body with app version,
							// Android release and device label, and ACTION_SENDTO with a chooser
							// lets the user pick a mail app.
							Uri uri = Uri
									.parse("mailto:support@mail.example?subject=[Keyboard Plus] Help&body=Keyboard Plus version: " + version
											+ "\n" + "Android: " + Build.VERSION.RELEASE + "\n" + "Device: " + getDeviceName() + "\n\n"
											+ "Please describe your issue" + "\n");
							Intent intent = new Intent(Intent.ACTION_SENDTO);
							intent.setData(uri);
							startActivity(Intent.createChooser(intent, "Send email"));							}
						else if(childPosition == 3)
						{
							// Plain-text share of a fixed subject and message through the system
							// chooser.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, "Keyboard Plus");
							intent.putExtra(Intent.EXTRA_TEXT, "I'm using Keyboard Plus and I love it! "
									+ "https://play.google.com/store/apps/details?id=com.talnerix.keyboardplus");
							startActivity(Intent.createChooser(intent, "Share"));							}
						else if(childPosition == 4)
						{
							Intent intent = new Intent(context, AboutInfoActivity.class);
							startActivity(intent);
						}
						break;
				}
			}
		}

		/**
		 * Saves a slider value once the user lets go of the thumb; type 0 is sound intensity and
		 * type 1 is vibration duration.
		 */
		private class CustomSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
		{
			private int type;

			public CustomSeekBarChangeListener(int type) {
				super();
				this.type = type;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			/**
			 * The value is written only when tracking stops, so dragging does not commit on every
			 * step; each save is followed by a preview of the new setting.
			 */
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				switch (type) {
					case 0:
						editor.putInt(getString(R.string.settings_custom_sound_intensity), seekBar.getProgress());
						editor.commit();
						KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_custom_sound_intensity));
						// With custom volume on, which is the default when unset, the slider value
						// is used; otherwise -1.
						mSoundVolume = sp.getBoolean("use_custom_sound_volume", true) ? seekBar.getProgress()
								: -1;
						mAudioManager.loadSoundEffects();
						int sound = AudioManager.FX_KEY_CLICK;
						// Volume above 0 is scaled to a fraction, e.g. 60 gives 0.6 on ECLAIR and
						// later, or 4.8 before it; a volume of 0 or -1 passes -1 to
						// playSoundEffect.
						float volumeFraction = mSoundVolume > 0 ? (Workarounds.getApiLevel() >= Build.VERSION_CODES.ECLAIR ?
								((float) mSoundVolume) / 100 : ((float) 8 * mSoundVolume) / 100) : -1;
						mAudioManager.playSoundEffect(sound, volumeFraction);
						break;
					case 1:
						editor.putInt(getString(R.string.settings_custom_vibrate_duration), seekBar.getProgress());
						editor.commit();
						KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_custom_vibrate_duration));
						// The slider value is used as the vibration length in milliseconds, e.g.
						// 17 vibrates for 17 ms.
						mVibrator.vibrate(seekBar.getProgress());
						break;
				}
			}

		}

	}


}
