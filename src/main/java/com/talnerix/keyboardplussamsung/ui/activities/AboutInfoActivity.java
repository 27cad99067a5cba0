package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.R;

import java.util.Calendar;

public class AboutInfoActivity extends ActionBarActivity implements View.OnClickListener {


    private ImageButton backButton;
    private ListView mListView;

    private Typeface mTypeface;

private  TextView txtTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception here is swallowed so the layout still loads, for example a null support
        // action bar. requestWindowFeature has to run before setContentView below.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getSupportActionBar().hide();
        } catch (Exception e) {
        }

        setContentView(R.layout.about);

        // One typeface is loaded from the app's assets and shared by the three text views.
        mTypeface = Typeface.createFromAsset(getAssets(),
                "Montserrat-Regular_0.ttf");

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);



        ((TextView)findViewById(R.id.title)).setTypeface(mTypeface);


        TextView copyrightText = (TextView) findViewById(R.id.about_copyright);
        copyrightText.setText(getString(R.string.about_copyright_text, Calendar.getInstance().get(Calendar.YEAR)));
        copyrightText.setTypeface(mTypeface);

        /** Grab package information entities **/
        int appVersionNumber = 0;
        // These defaults are shown if the package lookup fails: an empty name and a code of 0.
        String appVersionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            appVersionName = info.versionName;
            appVersionNumber = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionText = (TextView) findViewById(R.id.about_app_version);
        versionText.setText(getString(R.string.version_text, appVersionName, appVersionNumber));
        versionText.setTypeface(mTypeface);

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.back_button:
                finish();
                break;

        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }



}
