/*
 * Lets the user pick the keyboard font from a list. Row 0 is the current theme's font, row 1 is
 * the system default, and each later row is the font of another installed theme. onCreate filters
 * the installed themes, reads the current theme's font from its styled attributes and wires up the
 * list. getView marks the chosen row from isThemeFont and customFontId. onItemClick writes the
 * choice to shared preferences, sets KPlusApp.selectedTypeface, notifies KPlusApp.app and redraws
 * the list. While the screen is in front, a static flag on KPlusInputMethodService is set.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSupport;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ChangeFontActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {


    private Typeface mTypeface,mTypefaceSimple;
    private MyAdapter mAdapter;
    private ListView mListView;
    /**
     * Holds the filtered themes with two null placeholders in front, one for the theme-font row
     * and one for the system-font row.
     */
    private ArrayList<KeyboardTheme> workingList;
    /**
     * Holds the font named by the current theme's textFontTheme attribute. It stays null if the
     * style defines no such attribute.
     */
    private Typeface themeFont;
    /**
     * Mirrors the theme-font preference. When it is false, row 1 (system default) is the checked
     * row.
     */
    private boolean  isThemeFont;
    private TextView titleText;
    private ImageButton backButton;
    private RadioGroup radioGroup;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private ArrayList<KeyboardTheme> installedThemesList;
    /**
     * Holds the id of the theme whose font was picked. It is an empty string when nothing is
     * stored, which getView treats like the current theme's font.
     */
    private String customFontId;

    private KeyboardTheme  theme;



    /**
     * Action key and key type attributes, counted when sizing the attribute map.
     */

    private static final int[] ACTION_KEY_TYPES = new int[]{
            R.attr.action_done ,
            R.attr.action_search ,
            R.attr.action_go,
    };
    private static final int[] KEY_TYPES = new int[]{
            R.attr.key_type_function,
            R.attr.key_type_toprow,
            R.attr.key_type_topnav,
            R.attr.key_type_action
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
        }
        setContentView(R.layout.activity_change_font);

        // The theme is read first because both the list filtering and the font lookup below depend
        // on it.
        theme= KeyboardThemeFactory.getCurrentKeyboardTheme(getApplicationContext());

        mTypefaceSimple = Typeface.createFromAsset(getAssets(),
                "Montserrat-Regular_0.ttf");

        mTypeface = Typeface.createFromAsset(getAssets(),
                "Montserrat-Bold_0.ttf");

         // The editor is kept for the writes made in onItemClick.
         sp= PreferenceManager.getDefaultSharedPreferences(this);
         editor=sp.edit();

        //setting text
        titleText=(TextView)findViewById(R.id.title);
        TextView infoText=(TextView)findViewById(R.id.info);
        radioGroup=(RadioGroup)findViewById(R.id.group);
        backButton=(ImageButton)findViewById(R.id.back_button);

        mListView=(ListView)findViewById(R.id.listView);

        // If the key was never stored, the default comes from a boolean resource.
        isThemeFont= sp.getBoolean(getString(R.string.settings_theme_font),getResources().getBoolean(R.bool.settings_default_use_theme_font));
        customFontId= sp.getString("custom_font_id","");

        backButton.setOnClickListener(this);

        titleText.setTypeface(mTypefaceSimple);
        infoText.setTypeface(mTypefaceSimple);






        installedThemesList=KeyboardThemeFactory.getAllAvailableThemes(getApplicationContext());

        // workingList is a separate ArrayList, so the removals below leave installedThemesList
        // unchanged.
        workingList = new  ArrayList<KeyboardTheme>(installedThemesList);


        /** Remove themes without a font name, and the built-in theme entries
         * that would duplicate the current theme's font
         **/


        boolean check = true;
        // Every removal resets i to 0 and rescans from the start. The loop ends when i reaches the
        // size without a removal. Entries with font name resource 0 are dropped, and so is the
        // ...9a100 id. When the current theme has either listed id, entries with either id are
        // dropped as well. Example: [A(font 0), B, C(...9a100)]. A is removed and i=0; B is kept
        // and i=1; C is removed and i=0; B is kept and i=1 equals size 1, so the loop stops with
        // [B].
        int i = 0;
        while(check){
            if(i<workingList.size()){
                if(workingList.get(i).getFontNameResId()==0 || workingList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a100") || ( theme.getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a66") &&  (workingList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a66") || workingList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a100")) || (theme.getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a100") && ( workingList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a100") || workingList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a66") ) ) ) ){
                    workingList.remove(i);
                    i=0;
                } else {
                    i+=1;
                }
            } else {
                check=false;
            }
        }


        // Positions 0 and 1 become the theme-font and system-font rows. getView and onItemClick
        // use these fixed positions, and real themes start at position 2.
        workingList.add(0, null);
        workingList.add(1, null);


        mAdapter=new MyAdapter(workingList);
       mListView.setAdapter(mAdapter);


        final int keyboardThemeStyleResId = getKeyboardStyleResId(theme);
        // The capacity is the sum of the four array lengths. createBackwardCompatibleStyleable
        // fills the map with pairs that link the theme package's attribute ids to this app's
        // R.attr ids.
        final SparseIntArray attributeIdMap = new SparseIntArray(R.styleable.AnyKeyboardViewTheme.length + R.styleable.AnyKeyboardViewIconsTheme.length + ACTION_KEY_TYPES.length  + KEY_TYPES.length);
        // The returned styleable holds attribute ids in the theme package's terms, so
        // obtainStyledAttributes must run on that package's context.
        final int[] remoteKeyboardThemeStyleable = KeyboardSupport.createBackwardCompatibleStyleable(R.styleable.AnyKeyboardViewTheme, this, theme.getPackageContext(), attributeIdMap);

        final TypedArray a = theme.getPackageContext().obtainStyledAttributes(keyboardThemeStyleResId, remoteKeyboardThemeStyleable);
        // getIndexCount counts only the attributes the style actually defines. getIndex turns each
        // one into an index into the styleable.
        final int n = a.getIndexCount();
        attrLoop:
        for (int i1 = 0; i1 < n; ++i1) {
            int remoteAttr = a.getIndex(i1);
            // The remote id is turned back into a local R.attr id so the switch can compare it
            // with this app's constants. An unmapped id gives SparseIntArray's default 0, which
            // matches no case.
            int localAttr = attributeIdMap.get(remoteKeyboardThemeStyleable[remoteAttr]);
            switch (localAttr) {

                case R.attr.textFontTheme:


                    String new_font=a.getString(remoteAttr);

                    Log.d("FONT",new_font+" custom font");

                    Typeface typeface;
                    // A null or empty name gives the default typeface, and so does a font asset
                    // that fails to load.
                    if(!TextUtils.isEmpty(new_font)) {
                        try {
                            typeface = Typeface.createFromAsset(theme.getPackageContext().getAssets(), new_font);
                        } catch (Exception e) {
                            typeface = Typeface.DEFAULT;
                        }
                    } else {
                        typeface = Typeface.DEFAULT;
                    }

                    themeFont=typeface;

                    // only the first font attribute is used
                    break attrLoop;




            }
        }
        // The labelled break leaves only the loop, so the TypedArray is still recycled here.
        a.recycle();



        mListView.setOnItemClickListener(this);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only while this screen is in front; onPause clears it.
        // KChangeKeyboardSize sets and clears the same flag the same way.
        KPlusInputMethodService.blockThemeManager=true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        KPlusInputMethodService.blockThemeManager=false;
    }


    /**
     * The theme's popup theme resource serves as the style whose attributes are read for the font.
     */
    protected int getKeyboardStyleResId(KeyboardTheme theme) {
        return theme.getPopupThemeResId();
    }



    /**
     * The adapter keeps the given list itself, so workingList and mFiles are the same object.
     */
    private class MyAdapter extends BaseAdapter {
        private List<KeyboardTheme> mFiles;

        public MyAdapter(List<KeyboardTheme>files) {
            mFiles=files;
         }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public KeyboardTheme getItem(int index) {
            return mFiles.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Every row has id 0, so onItemClick works from the position instead.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v=convertView;

            RadioHolder holder;

            // A row is inflated only when none is recycled. Its CheckedTextView is cached in the
            // view's tag so a reused row skips findViewById.
            if(v==null) {
                v = getLayoutInflater().inflate(R.layout.font_row, null);

                holder = new RadioHolder();
                holder.themeFont = (CheckedTextView) v.findViewById(R.id.text1);

                v.setTag(holder);
            } else {
                holder = (RadioHolder) v.getTag();
            }



            KeyboardTheme info = mFiles.get(position);

            // A recycled row keeps its previous check and color, so both are reset before the row
            // is marked again.
            holder.themeFont.setChecked(false);

            holder.themeFont.setTextColor(Color.parseColor("#333333"));

            // Row 0 shows the current theme's font name with a suffix and uses themeFont. If the
            // name resource lookup throws, for example for resource id 0, it falls back to a fixed
            // label.
            if(position==0){
                try {
                    holder.themeFont.setText(theme.getPackageContext().getString(theme.getFontNameResId()) + "[theme font]");
                } catch (Exception e){
                    holder.themeFont.setText("Theme Font");
                }
                holder.themeFont.setTypeface(themeFont);
            }
            if(position==1){
                holder.themeFont.setText("Default System Font");
                holder.themeFont.setTypeface(Typeface.DEFAULT);
            }
            // Each row from position 2 shows the font name followed by the theme name in brackets.
            // Its typeface comes from the asset path that the theme's font-assets string resource
            // names.
            if(position>1){
                try {
                    holder.themeFont.setText(info.getPackageContext().getString(info.getFontNameResId())+"["+info.getName()+"]");
                    holder.themeFont.setTypeface(Typeface.createFromAsset(info.getPackageContext().getAssets(), info.getPackageContext().getString(info.getFontAssetsRestId())));
                } catch (Exception e){
                    // not the text and font that a recycled row had before
                    holder.themeFont.setText(info.getName());
                    holder.themeFont.setTypeface(Typeface.DEFAULT);
                }
            }

            //set custom checked

             if(isThemeFont) {

                 if (!TextUtils.isEmpty(customFontId) && !customFontId.equals(theme.getId())) {
                      if (info != null && info.getId().equals(customFontId)) {
                          holder.themeFont.setChecked(true);
                          holder.themeFont.setTextColor(Color.parseColor("#43a047"));
                      }
                } else if (position == 0) {
                          holder.themeFont.setChecked(true);
                          holder.themeFont.setTextColor(Color.parseColor("#43a047"));
                     }

            } else if(position==1){
                 holder.themeFont.setChecked(true);
                 holder.themeFont.setTextColor(Color.parseColor("#43a047"));
             }





            return v;
        }
        class RadioHolder {

            CheckedTextView themeFont;





        }
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position){
            // Row 0 stores the current theme's own id as custom_font_id, so getView's else branch
            // checks row 0.
            case 0:
                editor.putBoolean(getString(R.string.settings_theme_font), true);
                editor.putString("custom_font_id", theme.getId());
                // commit writes synchronously, so the values are already stored when
                // onSharedPreferenceChanged is called right after.
                editor.commit();
                KPlusApp.selectedTypeface=themeFont;
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_theme_font));
                customFontId=theme.getId();
                isThemeFont=true;
                break;
            // custom_font_id is left as it was. getView ignores it while isThemeFont is false.
            case 1:
                editor.putBoolean(getString(R.string.settings_theme_font),false);
                editor.commit();
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_theme_font));
                KPlusApp.selectedTypeface=Typeface.DEFAULT;
                isThemeFont=false;
                break;
            default:
                // For positions from 2 on, this returns the KeyboardTheme at that position in
                // workingList, which is never one of the null placeholders.
                KeyboardTheme themeF=(KeyboardTheme)adapterView.getItemAtPosition(position);
                editor.putBoolean(getString(R.string.settings_theme_font),true);
                editor.putString("custom_font_id",themeF.getId());
                editor.commit();
                customFontId=themeF.getId();
                isThemeFont=true;
                KPlusApp.app.onSharedPreferenceChanged(sp,getString(R.string.settings_theme_font));
                // A font that cannot be loaded gives the default one, as getView shows it.
                try {
                    KPlusApp.selectedTypeface = Typeface.createFromAsset(themeF.getPackageContext().getAssets(),themeF.getPackageContext().getResources().getString(themeF.getFontAssetsRestId()));
                } catch (Exception e) {
                    KPlusApp.selectedTypeface = Typeface.DEFAULT;
                }

                break;
        }
        // The list is redrawn so the check mark and green text move to the new choice.
        mAdapter.notifyDataSetChanged();


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_button:
                finish();
                break;
        }
    }



}
