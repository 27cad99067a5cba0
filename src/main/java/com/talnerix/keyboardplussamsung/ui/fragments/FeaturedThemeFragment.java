/*
 * Shows a pull-to-refresh grid of themes that the REST client fetches page by page, eight at a
 * time. onViewCreated wires a pull-refresh listener and an end-of-list listener, and each of them
 * starts a GetThemesAsyncTask. The task fetches a JSON string off the main thread; its
 * onPostExecute parses the string into Themes, advances mCurrentPage, and either builds a new
 * MyAdapter or appends to the current one. mCurrentPage, mAdapter and mGetThemesAsyncTask are
 * shared between the listeners, the lifecycle callbacks and the task, and each new task replaces
 * the one held before. Tapping a cell opens ThemePreviewActivity with that theme.
 */
package com.talnerix.keyboardplussamsung.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.squareup.picasso.Picasso;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.http.KPlusRestClient;
import com.talnerix.keyboardplussamsung.models.Themes;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemePreviewActivity;
import com.talnerix.keyboardplussamsung.ui.views.SquareImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedThemeFragment extends Fragment implements AdapterView.OnItemClickListener {

    private Context mContext;

    private MyAdapter mAdapter;

    /**
     * Page size passed to every GetThemesAsyncTask and from there to getRecommendedThemes.
     */
    private static final int PER_PAGE = 8;

    /**
     * Next page to request. It is reset to 1 on a new view, on a refresh and on a resume while
     * allSeen is set, and onPostExecute advances it by one after a page parses.
     */
    private int mCurrentPage;

    /**
     * Latest load task. Refresh, resume and onDestroy cancel it, and an AsyncTask cancelled before
     * it finishes runs onCancelled instead of onPostExecute, so a stale page is not applied.
     */
    private GetThemesAsyncTask mGetThemesAsyncTask;

    private GridView actualGridView;

    private Typeface mTypeface;

    private TextView emptyText, pleaseText;

    private PullToRefreshGridView mPullRefreshGridView;

    private RelativeLayout progressLayout;

    public static FeaturedThemeFragment newInstance() {
        return new FeaturedThemeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity, kept from onCreate for loading the asset, building the REST client
        // and creating intents.
        mContext = getActivity();

        mTypeface = Typeface.createFromAsset(this.mContext.getAssets(), "Montserrat-Regular_0.ttf");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured_theme, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Leave room at the top for the translucent bars and the header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Converts 121 dp to pixels and rounds up: density 1.5 gives 181.5, so the padding is
            // 182 px.
            int topPadding = (int) Math.ceil(121.0F * getResources().getDisplayMetrics().density);
            view.setPadding(0, topPadding, 0, 0);
        }

        // Pages are numbered from 1. Only a fully parsed successful page advances the counter, so
        // a failed load asks for the same page again next time. A new view starts a new list.
        mCurrentPage = 1;
        mAdapter = null;

        mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.gridviewfeatured);

        emptyText = (TextView) view.findViewById(R.id.emptyTextF);

        pleaseText = (TextView) view.findViewById(R.id.pleaseTxt);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);

        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                // Shows the current date and time, abbreviated, as the last-updated text in the
                // pull header.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A refresh restarts at page 1 with refresh=true, so the result replaces the
                // adapter instead of being appended, and the pull indicator is stopped. A load
                // still running is cancelled, so its page is not appended after the refresh.
                mCurrentPage = 1;
                mGetThemesAsyncTask.cancel(true);
                mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, true, false);
                mGetThemesAsyncTask.execute();
            }
        });
        mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Requests mCurrentPage, which the previous successful onPostExecute has already
                // advanced past the pages shown; nothing while a load is still running.
                if (mGetThemesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
                    return;
                mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, false, false);
                mGetThemesAsyncTask.execute();
            }
        });

        actualGridView = mPullRefreshGridView.getRefreshableView();
        // The grid shows emptyText while the adapter is null or empty, for example before the
        // first page arrives or after a first load that fails.
        actualGridView.setEmptyView(emptyText);
        actualGridView.setOnItemClickListener(this);

        emptyText.setTypeface(mTypeface);

        pleaseText.setTypeface(mTypeface);

        // First load: firstTime=true shows the progress overlay, and refresh=false because no pull
        // indicator is running.
        mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, false, true);
        mGetThemesAsyncTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records in ThemeActivity's static flag that this tab has been shown.
        ThemeActivity.featuredSeen = true;

        // While ThemeActivity.allSeen is true, every resume reloads page 1 as a refresh with the
        // overlay shown. On the first resume this cancels the load that onViewCreated has just
        // started.
        if (ThemeActivity.allSeen) {
            mCurrentPage = 1;
            mGetThemesAsyncTask.cancel(true);
            mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, true, true);
            mGetThemesAsyncTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling keeps a load that is still running from updating this fragment's views after
        // it is destroyed.
        if (mGetThemesAsyncTask != null)
            mGetThemesAsyncTask.cancel(true);
    }

    private class GetThemesAsyncTask extends AsyncTask<Void, Void, String> {

        int mPage, mPerPage;
        /**
         * refresh stops the pull indicator and replaces the adapter instead of appending to it;
         * firstTime shows the progress overlay while the page loads.
         */
        boolean refresh, firstTime;

        public GetThemesAsyncTask(int page, int perPage, boolean refresh, boolean firstTime) {
            mPage = page;
            mPerPage = perPage;
            this.refresh = refresh;
            this.firstTime = firstTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (firstTime)
                progressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            String result = null;

            // Any exception leaves result null. onPostExecute then hides the progress and leaves the
            // grid as it was.
            try {
                // Blocking network call on the worker thread; it returns the raw JSON text for one
                // page.
                result = KPlusRestClient.getInstance(mContext).getRecommendedThemes(mPage, mPerPage);
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The overlay and the pull indicator are cleared before parsing, so they also stop
            // when the result is null or malformed.
            progressLayout.setVisibility(View.GONE);

            if (refresh)
                mPullRefreshGridView.onRefreshComplete();

            if (result != null) {

                List<Themes> themes = new ArrayList<Themes>();

                try {
                    JSONObject objectResult = new JSONObject(result);

                    // Expects meta.status and response.themes. A missing key throws JSONException,
                    // and the page is then dropped without advancing mCurrentPage.
                    JSONObject meta = objectResult.getJSONObject("meta");

                    // Accepts a status from 200 through 300 inclusive. Status 200 passes; 304 or
                    // 404 leave the grid and the page counter unchanged.
                    if (meta.getInt("status") >= 200 && meta.getInt("status") <= 300) {

                        JSONObject response = objectResult.getJSONObject("response");

                        JSONArray resultArray = response.getJSONArray("themes");

                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject object = resultArray.getJSONObject(i);

                            // The title color here is always the fixed string "#ffffff" and is not
                            // read from the JSON; the last argument is null and the screens are
                            // set below.
                            Themes theme = new Themes(object.getString("guid"), object.getString("title"), object.getString("store_link"),
                                    "#ffffff", object.getInt("rank"), object.getInt("featured"), object.getString("icon"), null);

                            // Screen URLs are copied into a String array in the order the JSON
                            // array gives them.
                            JSONArray array = object.getJSONArray("screens");

                            String[] screens = new String[array.length()];

                            for (int j = 0; j < array.length(); j++)
                                screens[j] = array.getString(j);

                            theme.setScreens(screens);

                            themes.add(theme);
                        }

                        mCurrentPage++;

                        // With no adapter yet, this is the view's first page and a new adapter is
                        // set; otherwise a refresh replaces the adapter and a next-page load
                        // appends to it. For example, page 1 brings 8 items and moves the counter
                        // to 2, and the next end-of-list load appends 8 more for a total of 16.
                        if (!isDetached()) {
                            if (mAdapter == null) {
                                mAdapter = new MyAdapter(themes);
                                actualGridView.setAdapter(mAdapter);
                            } else {
                                if (refresh) {
                                    mAdapter = new MyAdapter(themes);
                                    actualGridView.setAdapter(mAdapter);
                                } else
                                    mAdapter.addElements(themes);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(mContext, ThemePreviewActivity.class);
        // The position indexes mAdapter's list, so the Themes object shown in the tapped cell is
        // the one sent as the "data" extra.
        intent.putExtra("data", mAdapter.getItem(position));
        startActivity(intent);
    }

    private class MyAdapter extends BaseAdapter {

        private List<Themes> dataList;

        public MyAdapter(List<Themes> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Themes getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used; clicks look items up by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            GalleryHolder holder;

            if (v == null) {
                // A cell is inflated only when no recycled view is offered, and the holder in the
                // view's tag caches its child views for reuse.
                v = getActivity().getLayoutInflater().inflate(R.layout.theme_row, null);

                holder = new GalleryHolder();

                holder.image = (SquareImageView) v.findViewById(R.id.icon_image);
                holder.titleColorBackground = v.findViewById(R.id.title_color);
                holder.title = (TextView) v.findViewById(R.id.title);
                v.setTag(holder);
            } else {
                holder = (GalleryHolder) v.getTag();
            }

            Themes info = dataList.get(position);

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each item's title color has to be a valid color string.
            holder.titleColorBackground.setBackgroundColor(Color.parseColor(info.getTitle_color()));

            holder.title.setText(info.getTitle());

            // Backslashes are stripped from the icon URL, so an escaped path such as a\/b.png
            // becomes a/b.png. The placeholder shows until Picasso has loaded the image, and
            // Picasso drops any earlier request made for the same recycled image view.
            Picasso.with(getActivity()).load(info.getIcon().replace("\\", "")).placeholder(R.drawable.placeholder).into(holder.image);

            return v;
        }

        /**
         * Appends to the held list in order, then notifyDataSetChanged makes the grid add the new
         * cells.
         */
        public void addElements(List<Themes> list) {
            for (int i = 0; i < list.size(); i++)
                dataList.add(list.get(i));

            notifyDataSetChanged();
        }

        /**
         * Swaps in the given list by reference and redraws the grid.
         */
        public void setData(List<Themes> list) {
            dataList = list;
            notifyDataSetChanged();
        }

        public List<Themes> getData() {
            return dataList;
        }

        class GalleryHolder {
            SquareImageView image;
            View titleColorBackground;
            TextView title;
        }

    }

}
