/*
 * Lists the selectable key sounds by name and saves the chosen one as "custom_sound_id". Each tap
 * looks the name up in KPlusApp.soundMap. Id "0" plays the system click, id "1" opens
 * KRandomizeActivity, and any other id is treated as an asset file that is played through a
 * MediaPlayer. After each tap the list is refreshed, and the adapter checks and colours the row
 * whose mapped id equals the stored id. The playback volume is read from settings once, in
 * onCreate.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.utils.Log;
import com.talnerix.keyboardplussamsung.utils.Workarounds;

import java.util.Arrays;
import java.util.List;

public class KSoundGalleryActivity extends ActionBarActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private final String TAG = "SOUND GALLERY";

    private ImageButton backButton;
    private MyAdapter myAdapter;
    private Typeface mTypeface, mTypefaceSimple;
    private List<String> nameList;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private String customSoundId;
    private ListView mListView;
    private AudioManager mAudioManager;
    // plays the tapped sound; the previous one is released
    private MediaPlayer player;

    /**
     * Volume passed to playSoundEffect; it is -1 when custom volume is off or set to zero.
     */
    private float fxVolume;
    /**
     * Custom intensity on a 0–100 scale, or -1 when the custom volume setting is unchecked.
     */
    private int mSoundVolume;

    /**
     * Row order and display names. Every name must be a key in KPlusApp.soundMap, because
     * onItemClick and getView both use the mapped value.
     */
    private String[] soundList = new String[]{"Default", "Randomize", "Boop", "Clack", "Clank", "Crunch", "Crystal",
            "Hiss", "Imagination", "Level up!", "Mechanical 1", "Mechanical 2",
            "Mechanical 3", "Pat", "Pop", "Smash", "Soft Click", "Spaceship", "Tap"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ksound_gallery);

        mTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-Bold_0.ttf");
        mTypefaceSimple = Typeface.createFromAsset(getAssets(), "Montserrat-Regular_0.ttf");

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        // A fixed-size list view of soundList. The adapter and onItemClick share it, so a click
        // position maps to the same name that the row shows.
        nameList = Arrays.asList(soundList);

        // Title
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setTypeface(mTypefaceSimple);

        mListView = (ListView) findViewById(R.id.galleryListView);
        myAdapter = new MyAdapter(nameList);
        mListView.setAdapter(myAdapter);
        mListView.setOnItemClickListener(this);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();

        // When nothing is saved yet, "0" is used, the same id that onItemClick treats as the
        // system click.
        customSoundId = sp.getString("custom_sound_id", "0");

        // 	Cache sound volume from settings.
        boolean usingCustomVolume = sp.getBoolean("use_custom_sound_volume", true);
        if (usingCustomVolume) {
            mSoundVolume = sp.getInt(getString(R.string.settings_custom_sound_intensity), 60);
            Log.i(TAG, "Custom volume checked: " + mSoundVolume + " out of 100");
        } else {
            mSoundVolume = -1;
            Log.i(TAG, "Custom volume un-checked.");
        }

        // Example: intensity 60 gives 60/100 = 0.6 on API level ECLAIR or higher, and 8*60/100 =
        // 4.8 below it. An intensity of 0 or -1 gives -1.
        if (mSoundVolume > 0) {
            if (Workarounds.getApiLevel() >= Build.VERSION_CODES.ECLAIR) {
                fxVolume = (float) mSoundVolume / (float) 100;
            } else {
                fxVolume = (8.0f * mSoundVolume) / (float) 100;
            }
        } else {
            fxVolume = -1f;
        }
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Id "0" plays the platform key click at fxVolume; per AudioManager, a volume of -1
        // selects the platform's default level.
        if (KPlusApp.soundMap.get(nameList.get(position)).equals("0")) {
            int keyPressedSoundId = AudioManager.FX_KEY_CLICK;
            Log.d(TAG, "Sound on key-pressed. Sound ID:" + keyPressedSoundId + " with volume " + fxVolume);
            mAudioManager.playSoundEffect(keyPressedSoundId, fxVolume);
            customSoundId = "0";
            editor.putString("custom_sound_id", customSoundId);
            editor.commit();
            myAdapter.notifyDataSetChanged();

        } else if (KPlusApp.soundMap.get(nameList.get(position)).equals("1")) {
            // The id is saved before the randomizer opens, so the Randomize row is already checked
            // when that screen returns.
            customSoundId = "1";
            editor.putString("custom_sound_id", customSoundId);
            editor.commit();
            myAdapter.notifyDataSetChanged();

            Intent intent = new Intent(this, KRandomizeActivity.class);
            startActivityForResult(intent, 100);
        } else {
            try {
                AssetFileDescriptor afd = getAssets().openFd(KPlusApp.soundMap.get(nameList.get(position)));
                // Releases the previous player before replacing it, so only one sound plays at a
                // time and its native resources are freed.
                if (player != null)
                    player.release();
                player = new MediaPlayer();
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                // Playback is prepared synchronously. Any failure here, including a missing asset,
                // is only logged.
                player.prepare();
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Saved whether or not playback succeeded, so a sound that fails to play can still be
            // selected.
            customSoundId = KPlusApp.soundMap.get(nameList.get(position));
            editor.putString("custom_sound_id", customSoundId);
            editor.commit();
            myAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the check mark for any result; requestCode and resultCode are not examined.
        myAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    private class MyAdapter extends BaseAdapter {

        private List<String> dataList;

        public MyAdapter(List<String> dataList) {
            this.dataList = dataList;
        }

        public int getCount() {
            return dataList.size();
        }

        public String getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0, which the list accepts because the adapter does not declare
            // stable ids.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RadioHolder holder = null;

            // New rows are inflated once and keep their CheckedTextView in a tag holder; recycled
            // rows reuse it through getTag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.font_row, null);

                holder = new RadioHolder();

                holder.themeFont = (CheckedTextView) convertView.findViewById(R.id.text1);

                convertView.setTag(holder);
            } else {
                holder = (RadioHolder) convertView.getTag();
            }

            holder.themeFont.setText(dataList.get(position));
            // Resets the check state and colour on every bind, because a recycled view may still
            // show the previous row's selection.
            holder.themeFont.setChecked(false);
            holder.themeFont.setTypeface(mTypefaceSimple);
            holder.themeFont.setTextColor(Color.parseColor("#333333"));

            // Rows are matched by mapped id, not by position, so every name that maps to the
            // stored id is shown checked.
            if (customSoundId.equals(KPlusApp.soundMap.get(dataList.get(position)))) {
                holder.themeFont.setChecked(true);
                holder.themeFont.setTextColor(Color.parseColor("#43a047"));

            }

            return convertView;
        }

        class RadioHolder {
            CheckedTextView themeFont;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
