/*
 * Lists the keyboard themes available on the device in a grid and marks the one currently in use.
 * Each onResume re-reads the current theme and runs CheckLocalThemes. That task keeps two fixed
 * ids plus every theme whose id is cached in the "local_themes" preference or accepted by the
 * server's bundle check, and it adds new acceptances to the cache. Its onPostExecute removes ids
 * containing "emoji" and builds a new MyAdapter. If newInstance supplied a theme name, it also
 * opens that theme's preview once. Tapping a cell opens ThemePreviewActivity with the theme's id.
 */
package com.talnerix.keyboardplussamsung.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.http.KPlusRestClient;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemePreviewActivity;
import com.talnerix.keyboardplussamsung.ui.views.SquareImageView;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InstalledFragment extends Fragment implements AdapterView.OnItemClickListener {

    private Context mContext;

    private MyAdapter mAdapter;

    private GridView mGridView;

    /**
     * Filled from the factory; doInBackground reassigns it on the worker thread, and onPostExecute
     * replaces it with the filtered result.
     */
    private List<KeyboardTheme> installedThemesList;

    private Typeface mTypeface;

    /**
     * Theme name taken from the arguments. It becomes "" once its preview has been opened, so
     * later resumes do not open it again.
     */
    private String themeName;

    /**
     * Re-read on every resume; getView marks the cell whose id matches this theme.
     */
    private KeyboardTheme currentTheme;

    /**
     * The name is passed as a fragment argument, so it survives the fragment being recreated.
     */
    public static InstalledFragment newInstance(String themeName) {
        InstalledFragment fragment = new InstalledFragment();

        Bundle arguments = new Bundle();
        arguments.putString("theme_name", themeName);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        themeName = getArguments().getString("theme_name");

        mTypeface = Typeface.createFromAsset(this.mContext.getAssets(), "Montserrat-Regular_0.ttf");

        currentTheme = KeyboardThemeFactory.getCurrentKeyboardTheme(getActivity().getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_installed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Leave room at the top for the translucent bars and the header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Same 121 dp top inset as the featured grid: at density 2.0 this is 242 px.
            int topPadding = (int) Math.ceil(121.0F * getResources().getDisplayMetrics().density);
            view.setPadding(0, topPadding, 0, 0);
        }

        mGridView = (GridView) view.findViewById(R.id.installed_grid_view);

        installedThemesList = new ArrayList<KeyboardTheme>();
        // CheckLocalThemes replaces this list on the first resume, before the grid gets an
        // adapter.
        installedThemesList = KeyboardThemeFactory.getAllAvailableThemes(getActivity().getApplicationContext());

        mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read before each check, so the check mark follows any theme change made while this
        // screen was in the background.
        currentTheme = KeyboardThemeFactory.getCurrentKeyboardTheme(getActivity().getApplicationContext());
        new CheckLocalThemes().execute();
    }

    private class CheckLocalThemes extends AsyncTask<Void, Void, List<KeyboardTheme>> {

        /**
         * The default preferences hold "local_themes", a JSON object whose keys are ids of themes
         * that passed the bundle check.
         */
        private SharedPreferences sp;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Fetched on the main thread before the background work starts.
            sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        @Override
        protected List<KeyboardTheme> doInBackground(Void... params) {

            List<KeyboardTheme> themes = new ArrayList<KeyboardTheme>();

            try {

                installedThemesList = KeyboardThemeFactory.getAllAvailableThemes(getActivity().getApplicationContext());

                // A missing key gives "{}", an empty cache, so every theme except the two fixed
                // ids is sent to the server.
                String checkedThemes = sp.getString("local_themes", "{}");

                JSONObject savedJson = new JSONObject(checkedThemes);

                for (int i = 0; i < installedThemesList.size(); i++) {
                    // These two theme ids are always listed without a bundle check
                    if (installedThemesList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a66"))
                        themes.add(installedThemesList.get(i));
                    else if (installedThemesList.get(i).getId().equals("ac8ea510-ca66-11e1-9b23-0800200c9a100"))
                        themes.add(installedThemesList.get(i));
                    else {

                        boolean found = false;

                        // A cached id skips the network call. This code only ever adds ids to the
                        // cache, so a theme accepted once stays listed.
                        if (savedJson.has(installedThemesList.get(i).getId()))
                            found = true;

                        if (!found) {
                            try {

                                // Status 1 accepts the package and caches its id. Any other
                                // status, an unparsable reply or a network error leaves the theme
                                // out for this run only, and the server is asked about it again on
                                // the next resume.
                                String result = KPlusRestClient.getInstance(getActivity()).checkBundle(installedThemesList.get(i).getPackageName());

                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject.getInt("status") == 1) {
                                    found = true;
                                    savedJson.put(installedThemesList.get(i).getId(), true);
                                }

                                Log.d("BUNDLE_CHECK", installedThemesList.get(i).getPackageName() + ":::" + result);

                            } catch (Exception e) {
                            }
                        }

                        if (found)
                            themes.add(installedThemesList.get(i));

                    }
                }

                // The cache is written once, after the loop, with commit, which writes
                // synchronously on this worker thread. If anything above throws, the write is
                // skipped and the themes found so far are returned.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("local_themes", savedJson.toString());
                editor.commit();

            } catch (Exception ex) {
            }

            return themes;

        }

        @Override
        protected void onPostExecute(List<KeyboardTheme> keyboardThemes) {
            super.onPostExecute(keyboardThemes);
            // The screen was left while the checks ran: nothing to show or open.
            if (!isAdded())
                return;

            // installedThemesList is now the same list object as keyboardThemes, so the removals
            // below also shrink the list given to the adapter.
            installedThemesList = keyboardThemes;

            // Drop emoji packs from the list
            boolean ok = false;
            // Restarts the scan after each removal because remove shifts the later items down. For
            // ids [a, emoji1, b, emoji2], the first pass removes emoji1, the second removes
            // emoji2, and a third finds none and ends the loop.
            while (!ok) {
                ok = true;
                for (int i = 0; i < installedThemesList.size(); i++) {
                    if (installedThemesList.get(i).getId().contains("emoji")) {
                        installedThemesList.remove(i);
                        ok = false;
                        break;
                    }
                }
            }

            if (themeName != null && !TextUtils.isEmpty(themeName)) {
                mAdapter = new MyAdapter(keyboardThemes);
                mGridView.setAdapter(mAdapter);

                // Opens the preview of the first theme whose name equals themeName, unless
                // ThemeActivity.themeType is 2. In that case themeName is kept, so a later resume
                // tries again.
                for (int i = 0; i < installedThemesList.size(); i++) {
                    if (installedThemesList.get(i).getName().equals(themeName)) {
                        if (ThemeActivity.themeType != 2) {
                            Intent intent = new Intent(mContext, ThemePreviewActivity.class);
                            intent.putExtra("data_theme", installedThemesList.get(i).getId());
                            themeName = "";
                            startActivity(intent);
                        }
                        break;
                    }
                }
            } else {
                mAdapter = new MyAdapter(keyboardThemes);
                mGridView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ThemePreviewActivity.class);
        // Only the theme id travels, as the "data_theme" extra.
        intent.putExtra("data_theme", mAdapter.getItem(position).getId());
        startActivity(intent);
    }

    private class MyAdapter extends BaseAdapter {

        private List<KeyboardTheme> dataList;

        public MyAdapter(List<KeyboardTheme> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public KeyboardTheme getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GalleryHolder holder;

            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.theme_row, null);

                holder = new GalleryHolder();

                holder.image = (SquareImageView) v.findViewById(R.id.icon_image);
                holder.titleColorBackground = v.findViewById(R.id.title_color);
                holder.title = (TextView) v.findViewById(R.id.title);
                holder.installedLayout = (RelativeLayout) v.findViewById(R.id.installedLayout);
                holder.checkView = (ImageView) v.findViewById(R.id.imageCheck);
                v.setTag(holder);
            } else {
                holder = (GalleryHolder) v.getTag();
            }

            KeyboardTheme info = dataList.get(position);

            holder.title.setTypeface(mTypeface);
            holder.title.setText(info.getName());

            // The first cell's image is center-cropped; every other cell's image is stretched to
            // fill.
            if (position == 0)
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            else
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);

            // The background is the theme's screenshot icon, or none, also in a recycled cell.
            if (info.hasScreenshotIcon())
                holder.image.setBackgroundDrawable(info.getScreenshotIcon());
            else
                holder.image.setBackgroundDrawable(null);

            // TextUtils.equals also handles null ids. The overlay and check mark are set in both
            // branches because cells are recycled.
            if (TextUtils.equals(info.getId(), currentTheme.getId())) {
                holder.installedLayout.setVisibility(View.VISIBLE);
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.installedLayout.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Appends to the held list and redraws, whereas setData below swaps the list reference
         * instead.
         */
        public void addElements(List<KeyboardTheme> list) {
            for (int i = 0; i < list.size(); i++)
                dataList.add(list.get(i));

            notifyDataSetChanged();
        }

        public void setData(List<KeyboardTheme> list) {
            dataList = list;
            notifyDataSetChanged();
        }

        public List<KeyboardTheme> getData() {
            return dataList;
        }

        class GalleryHolder {
            SquareImageView image;
            View titleColorBackground;
            TextView title;
            RelativeLayout installedLayout;
            ImageView checkView;
        }

    }

}
