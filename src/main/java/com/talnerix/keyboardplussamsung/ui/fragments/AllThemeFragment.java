/*
 * Fetches themes page by page through KPlusRestClient, parses each JSON reply into Themes objects
 * and shows them in a pull-to-refresh grid; tapping a cell opens ThemePreviewActivity with that
 * theme. GetThemesAsyncTask does the request off the UI thread and, in onPostExecute, either
 * builds a new MyAdapter (first load or refresh) or appends to the current one. mCurrentPage and
 * mGetThemesAsyncTask are shared by the refresh listener, the last-item listener, onResume and the
 * tasks. onViewCreated must run first, since it creates the task the others check and cancel. Each
 * accepted reply advances the page, and a pull or resume resets it to 1. SearchAsyncTask follows
 * the same parse-and-display path for a query string.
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
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllThemeFragment extends Fragment implements AdapterView.OnItemClickListener {
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView actualGridView;
	/**
	 * Page size passed to every task this class creates.
	 */
	int PER_PAGE = 8;
	/**
	 * Next page to request. It starts at 1 and returns to 1 on a pull or resume. It grows by one
	 * per reply whose meta status is 200 through 300. After page 1 loads it is 2, so the next
	 * last-item event asks for page 2.
	 */
	int mCurrentPage;
	private Context mContext;
	/**
	 * Null until the first accepted reply. A refresh replaces it and a plain fetch appends to it;
	 * onItemClick reads from it.
	 */
	private MyAdapter mAdapter;
	private GetThemesAsyncTask mGetThemesAsyncTask;
	private Typeface mTypeface;
	private TextView emptyText;
	private TextView pleaseText;
	private SearchAsyncTask mSearchAsyncTask;
	private RelativeLayout progressLayout;

	public  static AllThemeFragment newInstance() {
		return new AllThemeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept for the REST client, the click intent and, through mTypeface, the
		// font loaded once from assets.
		mContext = getActivity();
		mTypeface = Typeface.createFromAsset(mContext.getAssets(), "Montserrat-Regular_0.ttf");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_all_theme, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Converts 121 dp to pixels and rounds up: at density 2.0 that is 242 px of top
			// padding, applied only on KitKat and later.
			int pad = (int) Math.ceil(121 * getResources().getDisplayMetrics().density);
			view.setPadding(0, pad, 0, 0);
		}
		
		mCurrentPage = 1;
		mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.gridviewall);
		emptyText = (TextView) view.findViewById(R.id.emptyTextA);
		pleaseText = (TextView) view.findViewById(R.id.pleaseTxt);
		progressLayout = (RelativeLayout) view.findViewById(R.id.progressLayout);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Current date and time in abbreviated form, shown as the pull header's
				// last-updated text.
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Back to page 1. refresh is true, so the results replace the adapter instead of
				// being appended. A fetch still running is dropped, so that its page is not
				// appended after the refresh.
				mCurrentPage = 1;
				mGetThemesAsyncTask.cancel(true);
				mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, true, false);
				mGetThemesAsyncTask.execute();

			}
		});
		mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

				// Asks for whatever page the last successful fetch moved mCurrentPage to, once that
				// fetch has ended. refresh is false, so the results are appended to the adapter.
				if (mGetThemesAsyncTask.getStatus() == AsyncTask.Status.RUNNING)
					return;
				mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, false, false);
				mGetThemesAsyncTask.execute();

			}
		});
		emptyText.setTypeface(mTypeface);
		pleaseText.setTypeface(mTypeface);
		actualGridView = mPullRefreshGridView.getRefreshableView();
		// AdapterView shows emptyText while the grid has no adapter or an empty one, which covers
		// the time before the first reply.
		actualGridView.setEmptyView(emptyText);
			// Initial load: refresh and firstTime are both true, so the progress layout appears
			// and the reply builds a fresh adapter.
			mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, true, true);
			mGetThemesAsyncTask.execute();
		
		actualGridView.setOnItemClickListener(this);
	}
	


	@Override
	public void onResume() {
		super.onResume();
		// Marks this page as seen. If ThemeActivity.featuredSeen is set, the grid reloads page 1
		// from scratch. This cancels whatever fetch is running, including the one onViewCreated
		// just started.
		ThemeActivity.allSeen = true;
		Log.d("ALLTHEME","resume");
		if(ThemeActivity.featuredSeen){
		mCurrentPage =1;
		mGetThemesAsyncTask.cancel(true);
		mGetThemesAsyncTask = new GetThemesAsyncTask(mCurrentPage, PER_PAGE, true, true);
		mGetThemesAsyncTask.execute();
	}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a late reply does
		// not touch the views after destruction.
		if (mGetThemesAsyncTask != null)
			mGetThemesAsyncTask.cancel(true);
		
		if(mSearchAsyncTask != null)
			mSearchAsyncTask.cancel(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent i = new Intent(mContext, ThemePreviewActivity.class);
		// Passes the tapped theme to ThemePreviewActivity under the key "data".
		i.putExtra("data", mAdapter.getItem(position));
		startActivity(i);

	}

	/**
	 * Captures page, page size and flags when built, so later changes to mCurrentPage do not alter
	 * a task already running. refresh selects replace over append and ends the pull animation.
	 * firstTime shows the progress layout.
	 */
	private class GetThemesAsyncTask extends AsyncTask<Void, Void, String> {
		int mPage;
		int mPerPage;
		boolean refresh;
		boolean firstTime;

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
			try {
				 // Any failure is logged and turns into a null result. onPostExecute then only
				 // hides the progress layout and ends the refresh.
				 result = KPlusRestClient.getInstance(mContext).getThemes(mPage, mPerPage);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hidden on every completion, whether or not this task showed it, and whether or not
			// the request failed.
			progressLayout.setVisibility(View.GONE);

			// The initial load and the resume reload also pass refresh as true, so
			// onRefreshComplete is called even when no pull is in progress.
			if (refresh)
				mPullRefreshGridView.onRefreshComplete();

			if (result != null) {
				List<Themes> themes = new ArrayList<Themes>();

				JSONObject objectResult;
				try {
					objectResult = new JSONObject(result);
					JSONObject meta = objectResult.getJSONObject("meta");
					// Only statuses 200 through 300 inclusive are used. Any other status leaves
					// the grid and mCurrentPage as they were.
					if (meta.getInt("status") >= 200 && meta.getInt("status") <= 300) {

						JSONObject response = objectResult.getJSONObject("response");
						JSONArray resultArray = response.getJSONArray("themes");
						for (int i = 0; i < resultArray.length(); i++) {


							JSONObject object = resultArray.getJSONObject(i);
							// Title colour is fixed to "#ffffff" for every theme built here, and
							// screens are filled in just below. A missing key or wrong type throws
							// JSONException. That drops the whole page, since the partly built
							// list is never shown.
							Themes theme = new Themes(object.getString("guid"), object.getString("title"),
									object.getString("store_link"), "#ffffff",
									object.getInt("rank"), object.getInt("featured"), object.getString("icon"), null);
							
							JSONArray array = object.getJSONArray("screens");
							String screens[] = new String[array.length()];
							for (int j=0;j<array.length();j++) {
								screens[j]= array.getString(j);
							}
							theme.setScreens(screens);
							themes.add(theme);
						}

						// Advanced only after every element parsed, so a reply that fails to parse
						// is requested again at the same page number next time.
						mCurrentPage++;

						// Skips the adapter update when the fragment has been detached. The page
						// counter has already moved on by then.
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

	/**
	 * Keeps the list it is given as its backing data. addElements appends to that same list and
	 * setData swaps it out.
	 */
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
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			GalleryHolder holder;
			if (v == null) {
				// The row is inflated without a parent. Its child views are looked up once and
				// kept in a GalleryHolder stored as the view's tag, so recycled rows skip
				// findViewById.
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

			holder.title.setTypeface(mTypeface);
			// Paints the title strip from the theme's title colour. Themes built in this class
			// always carry "#ffffff".
			holder.titleColorBackground.setBackgroundColor(Color.parseColor(info.getTitle_color()));
			holder.title.setText(info.getTitle());
			// Backslashes are removed from the icon URL before Picasso loads it; the placeholder
			// drawable shows until the image arrives.
			Picasso.with(getActivity()).load(info.getIcon().replace("\\", ""))
			.placeholder(R.drawable.placeholder).into(holder.image);
			

			return v;
		}

		/**
		 * Appends in order and then notifies the grid, so it redraws with the new count.
		 */
		public void addElements(List<Themes> list) {

			for (int i = 0; i < list.size(); i++)
				dataList.add(list.get(i));

			notifyDataSetChanged();
		}

		/**
		 * Replaces the backing list reference outright and notifies the grid.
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
			TextView title;
			View titleColorBackground;
		}

	}
	/**
	 * Same flow as GetThemesAsyncTask, but requests searchThemes with the stored query. Its
	 * replies go through the same parse, the same mCurrentPage increment and the same
	 * replace-or-append choice.
	 */
	private class SearchAsyncTask extends AsyncTask<Void, Void, String> {
		int mPage;
		int mPerPage;
		boolean refresh;
		boolean firstTime;
		private String mSearch;

		public SearchAsyncTask(String search,int page, int perPage, boolean refresh, boolean firstTime) {
			mPage = page;
			mPerPage = perPage;
			this.refresh = refresh;
			this.firstTime = firstTime;
			mSearch = search;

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
			try {
				 result = KPlusRestClient.getInstance(mContext).searchThemes(mSearch,mPage, mPerPage);
			} catch (Exception e) {
				e.printStackTrace();

			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressLayout.setVisibility(View.GONE);

			if (refresh)
				mPullRefreshGridView.onRefreshComplete();

			if (result != null) {
				List<Themes> themes = new ArrayList<Themes>();

				JSONObject objectResult;
				try {
					objectResult = new JSONObject(result);
					JSONObject meta = objectResult.getJSONObject("meta");
					// The same 200 through 300 inclusive status window as the plain fetch applies
					// to search replies.
					if (meta.getInt("status") >= 200 && meta.getInt("status") <= 300) {

						JSONObject response = objectResult.getJSONObject("response");
						JSONArray resultArray = response.getJSONArray("themes");
						for (int i = 0; i < resultArray.length(); i++) {


							JSONObject object = resultArray.getJSONObject(i);
							Themes theme = new Themes(object.getString("guid"), object.getString("title"),
									object.getString("store_link"), "#ffffff",
									object.getInt("rank"), object.getInt("featured"), object.getString("icon"), null);
							
							JSONArray array = object.getJSONArray("screens");
							String screens[] = new String[array.length()];
							for (int j=0;j<array.length();j++) {
								screens[j]= array.getString(j);
							}
							theme.setScreens(screens);
							themes.add(theme);
						}

						// Shares mCurrentPage with GetThemesAsyncTask. A search reply moves the
						// same counter that the last-item listener uses for plain fetches.
						mCurrentPage++;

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
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Only logs; restored state is left to the base class.
		Log.d("ALLTHEME","viewstaterestored");

	}
}
