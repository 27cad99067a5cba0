/*
 * Lets the user choose one of three key sizes, stored as 0, 1 or 2 under the key zoom preference.
 * onCreate reads the stored value and marks the matching button as selected. Each button click
 * stores its value, moves the selection and notifies KPlusApp.app. While the screen is in front, a
 * static flag on KPlusInputMethodService is set, and onPause clears it again.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;

public class KChangeKeyboardSize extends ActionBarActivity implements View.OnClickListener {

    private Typeface mTypeface;

    private TextView info, title;
    private ImageButton backButton;
    private Button btnS, btnM, btnB;
   private SharedPreferences sp;
private SharedPreferences.Editor editor;
    private int keySize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here, such as a null support action bar, is swallowed so the screen still
        // opens.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getSupportActionBar().hide();
        } catch (Exception e) {
        }
       // Preferences are opened before the layout. The editor is kept for the writes in onClick.
       sp= PreferenceManager.getDefaultSharedPreferences(this);
editor=sp.edit();
        mTypeface = Typeface.createFromAsset(getAssets(),
                "Montserrat-Regular_0.ttf");

        setContentView(R.layout.activity_kchange_keyboard_size);

        title=(TextView)findViewById(R.id.title);
        info=(TextView)findViewById(R.id.info);
        backButton=(ImageButton)findViewById(R.id.back_button);
        btnS=(Button)findViewById(R.id.btnSmall);
        btnM=(Button)findViewById(R.id.btnMedium);
        btnB=(Button)findViewById(R.id.btnBig);

        // parse integer from string value
        keySize = sp.getInt(getString(R.string.settings_key_zoom_factor_keys), Integer.parseInt(getResources().getString(R.string.settings_default_keyboard_height_factor)));

        // A value outside 0 to 2 matches no case and leaves all three buttons as the layout set
        // them.
        switch (keySize){
            case 0:
                btnS.setSelected(true);
                btnM.setSelected(false);
                btnB.setSelected(false);
                break;
            case 1:
                btnS.setSelected(false);
                btnM.setSelected(true);
                btnB.setSelected(false);
                break;
            case 2:
                btnS.setSelected(false);
                btnM.setSelected(false);
                btnB.setSelected(true);
                break;
        }

        backButton.setOnClickListener(this);
        btnS.setOnClickListener(this);
        btnM.setOnClickListener(this);
        btnB.setOnClickListener(this);

        title.setTypeface(mTypeface);
        info.setTypeface(mTypeface);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only while this screen is in front and is cleared in onPause.
        // ChangeFontActivity uses the same flag the same way.
        KPlusInputMethodService.blockThemeManager=true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        KPlusInputMethodService.blockThemeManager=false;
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        // Each size button commits its value synchronously before notifying KPlusApp.app, so the
        // new value is already stored, and leaves exactly one button selected. Example: tapping
        // Medium stores 1, and the next onCreate reaches case 1 and selects btnM.
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
            case R.id.btnSmall:
                editor.putInt(getString(R.string.settings_key_zoom_factor_keys),0);
                editor.commit();
                btnS.setSelected(true);
                btnM.setSelected(false);
                btnB.setSelected(false);
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_key_zoom_factor_keys));
                break;
            case R.id.btnMedium:
                editor.putInt(getString(R.string.settings_key_zoom_factor_keys),1);
                editor.commit();
                btnS.setSelected(false);
                btnM.setSelected(true);
                btnB.setSelected(false);
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_key_zoom_factor_keys));
                break;
            case R.id.btnBig:
                editor.putInt(getString(R.string.settings_key_zoom_factor_keys),2);
                editor.commit();
                btnS.setSelected(false);
                btnM.setSelected(false);
                btnB.setSelected(true);
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_key_zoom_factor_keys));
                break;
        }
    }

}
