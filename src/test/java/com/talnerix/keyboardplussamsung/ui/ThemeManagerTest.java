/*
 * Drives the theme manager, the theme preview and the REST client under Robolectric, against a
 * themes server started fresh for each test on a free port and published through the kplus.api.url
 * system property. Tests build ThemeActivity or ThemePreviewActivity, work their views with
 * synthetic touch events (scroll, pull, item clicks), then poll with waitFor until the
 * asynchronous loads reach the grid adapters. Static flags on ThemeActivity (featuredSeen,
 * allSeen, themeType) and the default shared preferences hold state across activities, so tests
 * set or read them directly where it matters. Some tests swap the AsyncTask executor for a list,
 * so that queued loads run only when the test runs them, and in an order it picks.
 */
package com.talnerix.keyboardplussamsung.ui;

import static com.talnerix.keyboardplussamsung.theme.KeyboardThemeTest.installThemePackage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.http.KPlusRestClient;
import com.talnerix.keyboardplussamsung.models.Themes;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.ui.activities.KRateActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemePreviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import themesserver.ThemesServer;

/** The theme manager, the theme preview and the REST client, against the themes server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeManagerTest {
    /**
     * Id of an installed theme: it is looked up through KeyboardThemeFactory and expected as the
     * "data_theme" extra of the previews that installed grid cells open.
     */
    private static final String DARK = "ac8ea510-ca66-11e1-9b23-0800200c9a100";
    /**
     * Package name of the Ocean Blue server theme; the store link and the bundle check are both
     * keyed on it.
     */
    private static final String OCEAN = "com.talnerix.keyboardplus.theme.oceanblue";

    /**
     * A new server for each test; failedLoadShowsEmptyTextAndReturningReloads stops it and
     * restarts it on the same port.
     */
    private ThemesServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; baseUrl then carries that port, and the
        // property set next passes it to the code under test.
        server = ThemesServer.start(0);
        System.setProperty("kplus.api.url", server.baseUrl());
        // The default shared preferences live on this application, so preview counters and rate
        // flags written by the activities are visible here.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Clearing the property keeps a stopped server's URL from leaking into a later test.
        server.stop();
        System.clearProperty("kplus.api.url");
    }

    @Test
    public void themeManagerListsPagesRefreshesAndOpensPreviews() throws Exception {
        // Adds the external theme package, which is why the installed grid is expected to hold 4
        // themes here and 2 in tests that skip this call.
        installThemePackage(app);
        // as the keyboard's theme key starts it
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // grid unwraps each PullToRefreshGridView to the inner GridView whose adapter holds the
        // loaded themes.
        final GridView featured = grid(a, R.id.gridviewfeatured), all = grid(a, R.id.gridviewall);
        final GridView installed = (GridView) a.findViewById(R.id.installed_grid_view);
        // All three loads run on other threads, so the test polls until featured holds 5, page 1
        // of all holds 8 and installed holds 4 (2 built-in plus 2 from the package).
        waitFor(() -> count(featured) == 5 && count(all) == 8 && count(installed) == 4);
        assertEquals(Arrays.asList("Ocean Blue", "Forest Green", "Sunset Orange", "Night Sky", "Candy Pink"), titles(featured));
        assertEquals("Ocean Blue", titles(all).get(0));
        assertEquals("Autumn Forest", titles(all).get(6));

        // reaching the last item loads page 2, appended
        scroll(all, -1500);
        // 8 from page 1 plus the 3 themes of page 2 (see restClientGetsTheServersAnswers) gives
        // 11, so page 2 was appended, not swapped in.
        waitFor(() -> count(all) == 11);
        assertEquals("Example Green", titles(all).get(10));
        // a pull (back at the top) reloads page 1 only
        all.setSelection(0);
        // Lets the selection change settle so the grid reports itself at its top before the pull
        // starts.
        ShadowLooper.idleMainLooper();
        // The refresh is expected to install a new adapter, so the wait below watches for a
        // different object rather than a count.
        final Object paged = all.getAdapter();
        pull((PullToRefreshGridView) a.findViewById(R.id.gridviewall));
        waitFor(() -> all.getAdapter() != paged);
        // Back to 8: the refresh keeps page 1 only, with nothing of page 2 re-appended.
        assertEquals(8, count(all));
        assertEquals("Ocean Blue", titles(all).get(0));

        // Installed: the built-in themes and the package's themes that passed the bundle check (not its emoji pack);
        // the current one marked
        assertEquals("Example Green", names(installed).get(2));
        // Each installed cell's title is compared with this name, and only the matching cell may
        // show its check mark.
        String current = KeyboardThemeFactory.getCurrentKeyboardTheme(app).getName();
        // getChildCount counts laid-out cells only; all 4 cells fit on screen, so it also covers
        // every adapter item.
        assertEquals(4, installed.getChildCount());
        for (int i = 0; i < installed.getChildCount(); i++) {
            View cell = installed.getChildAt(i);
            boolean isCurrent = current.equals(((TextView) cell.findViewById(R.id.title)).getText().toString());
            assertEquals(isCurrent ? View.VISIBLE : View.GONE, cell.findViewById(R.id.imageCheck).getVisibility());
        }

        // a tap opens the preview
        featured.performItemClick(featured.getChildAt(1), 1, 0);
        // getNextStartedActivity pops the intent the click recorded, so each started activity is
        // checked once and later checks see only newer ones.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ThemePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Position 1 of the featured list is Forest Green, per the title order asserted above.
        assertEquals("Forest Green", ((Themes) preview.getSerializableExtra("data")).getTitle());
        installed.performItemClick(installed.getChildAt(1), 1, 0);
        // Installed position 1 is the DARK theme, so its preview receives the theme id instead of
        // a serialized Themes object.
        assertEquals(DARK, shadowOf(app).getNextStartedActivity().getStringExtra("data_theme"));
    }

    // a page is not asked for again while its load runs, a refresh drops the load it overtakes,
    // and a list's new view gets the list
    @Test
    public void loadsInFlightAreNotRepeatedNorAppendedAfterARefresh() throws Exception {
        // The paused AsyncTask shadow hands each task to this executor, so loads stay queued until
        // runAll runs them.
        final List<Runnable> queued = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)).setup().get();
        GridView featured = grid(a, R.id.gridviewfeatured), all = grid(a, R.id.gridviewall);
        // Runs the first loads, page 1 of all included, and idles the looper so their results
        // reach the adapters.
        runAll(queued);
        assertEquals(8, count(all));

        scroll(all, -1500);
        scroll(all, -1500);
        scroll(featured, -1500);
        scroll(featured, -1500);
        // Two drags to the end of each list queue only one next-page load per list, 2 in all: a
        // page is not asked for again while it loads.
        assertEquals(2, queued.size());
        // a pull while page 2 loads; that load would end last
        all.setSelection(0);
        ShadowLooper.idleMainLooper();
        // The pull queues a fresh page-1 load behind the page-2 load still waiting.
        pull((PullToRefreshGridView) a.findViewById(R.id.gridviewall));
        // Reversing the queue makes the page-1 reload finish first and the page-2 load last; a
        // count of 8 proves the late page was dropped.
        Collections.reverse(queued);
        runAll(queued);
        assertEquals(8, count(all));

        ThemeActivity.allSeen = false;
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the featured page.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.themePager + ":0");
        // Detaching and then attaching destroys the fragment's view and builds a new one, which
        // must show the 5 featured themes again.
        a.getSupportFragmentManager().beginTransaction().detach(f).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        a.getSupportFragmentManager().beginTransaction().attach(f).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        runAll(queued);
        assertEquals(5, count(grid(a, R.id.gridviewfeatured)));
    }

    private static void runAll(List<Runnable> queued) {
        // remove(0) inside the isEmpty loop also runs tasks queued while earlier ones run, in
        // queue order.
        while (!queued.isEmpty())
            queued.remove(0).run();
        // Results of the tasks are posted to the main looper, so idling delivers them to the
        // views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void previewPagesScreenshotsOpensStoreAndActivatesTheme() throws Exception {
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)).setup().get();
        final GridView featured = grid(a, R.id.gridviewfeatured);
        GridView installed = (GridView) a.findViewById(R.id.installed_grid_view);
        // No package is installed in this test, so only the 2 built-in themes are listed.
        waitFor(() -> count(featured) == 5 && count(installed) == 2);

        // a server theme: its two screenshots, then its store link
        featured.performItemClick(featured.getChildAt(0), 0, 0);
        // The click only records an intent; building an activity from it runs the preview.
        ThemePreviewActivity p = Robolectric.buildActivity(ThemePreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final ViewPager pager = (ViewPager) p.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Screenshots load on other threads; each expected ARGB value is the centre pixel that
        // page's server image must give once it is drawn.
        waitFor(() -> pagePixel(pager, 0) == 0xFF1565C0);
        pager.setCurrentItem(1);
        waitFor(() -> pagePixel(pager, 1) == 0xFF42A5F5);
        p.findViewById(R.id.downloadButton).performClick();
        // For a server theme the button opens a store deep link built from the theme's package
        // name.
        assertEquals("samsungapps://ProductDetail/" + OCEAN, shadowOf(app).getNextStartedActivity().getDataString());

        // an installed theme: its screenshots, and "Activate theme" makes it current
        installed.performItemClick(installed.getChildAt(1), 1, 0);
        p = Robolectric.buildActivity(ThemePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The expected pixels come from the theme object's own screenshots, so the check does not
        // depend on particular images.
        KeyboardTheme dark = KeyboardThemeFactory.getSelectedKeyboardTheme(app, DARK);
        ViewPager shots = (ViewPager) p.findViewById(R.id.viewPager);
        assertEquals(2, shots.getAdapter().getCount());
        assertEquals(centre(dark.getScreenshot1()), pagePixel(shots, 0));
        shots.setCurrentItem(1);
        // One looper pass is enough here, with no waitFor, so the installed theme's second page is
        // drawn right after the page change.
        ShadowLooper.idleMainLooper();
        assertEquals(centre(dark.getScreenshot2()), pagePixel(shots, 1));
        TextView activate = (TextView) p.findViewById(R.id.downloadButton);
        assertEquals("Activate theme", activate.getText().toString());
        activate.performClick();
        assertEquals(DARK, KeyboardThemeFactory.getCurrentKeyboardTheme(app).getId());
        // Activating makes the theme current and closes the preview.
        assertTrue(p.isFinishing());
        // the current theme's preview offers no activation
        p = Robolectric.buildActivity(ThemePreviewActivity.class, new Intent(app, ThemePreviewActivity.class)
                .putExtra("data_theme", DARK)).setup().get();
        // Opened straight with the id that is now current, so the button is hidden.
        assertEquals(View.INVISIBLE, p.findViewById(R.id.downloadButton).getVisibility());
    }

    // the interstitial comes after three online openings, once per cycle
    @Test
    public void interstitialPacingCountsOnlineOpenings() {
        // theme_preview_count counts online openings in the current cycle, theme_seen_count counts
        // ad requests overall, and theme_preview_seen marks that this cycle has asked for one.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        Intent intent = new Intent(app, ThemePreviewActivity.class).putExtra("data_theme", DARK);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be restored after a null network stands for being offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup();
        shadowOf(cm).setActiveNetworkInfo(online);
        Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup();
        // Three openings, one of them offline: only the two online ones count, and no ad has been
        // asked for yet.
        assertEquals(2, sp.getInt("theme_preview_count", 0));
        assertEquals(0, sp.getInt("theme_seen_count", 0));

        // the third online opening asks for an ad (it fails to load here); back waits for it while online
        ThemePreviewActivity p = Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(3, sp.getInt("theme_preview_count", 0));
        assertEquals(1, sp.getInt("theme_seen_count", 0));
        assertTrue(sp.getBoolean("theme_preview_seen", false));
        // Online with the ad still pending, back does not finish; once offline, back leaves at
        // once.
        p.onBackPressed();
        assertFalse(p.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(null);
        p.onBackPressed();
        assertTrue(p.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online);

        // the next opening starts a new cycle
        Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup();
        // A new cycle: this opening counts as 1, the seen flag is cleared, and the ad total stays
        // at 1.
        assertEquals(1, sp.getInt("theme_preview_count", 0));
        assertFalse(sp.getBoolean("theme_preview_seen", true));
        assertEquals(1, sp.getInt("theme_seen_count", 0));

        // an ad that fails to load lets back leave while online
        sp.edit().putInt("theme_preview_count", 2).commit();
        p = Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup().get();
        // Reads the private ad field by reflection and calls its listener's failure callback
        // directly, as a no-fill would; after that, back is no longer held.
        ReflectionHelpers.<InterstitialAd>getField(p, "interstitialAd").getAdListener().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        p.onBackPressed();
        assertTrue(p.isFinishing());
        // the fourth ad is shown when it loads, and back leaves after it
        sp.edit().putInt("theme_preview_count", 2).putInt("theme_seen_count", 3).commit();
        p = Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup().get();
        assertEquals(4, sp.getInt("theme_seen_count", 0));
        // A loaded ad is shown; back then finishes the preview.
        ReflectionHelpers.<InterstitialAd>getField(p, "interstitialAd").getAdListener().onAdLoaded();
        p.onBackPressed();
        assertTrue(p.isFinishing());
        // after four ads, an opening waits for none
        sp.edit().putInt("theme_preview_count", 2).commit();
        p = Robolectric.buildActivity(ThemePreviewActivity.class, intent).setup().get();
        p.onBackPressed();
        assertTrue(p.isFinishing());
    }

    // the starters' extras: the launcher's tab, theme name and type, the rate notification
    @Test
    public void startExtrasPickTabAutoPreviewAndRateScreen() throws Exception {
        // The theme's display name goes in theme_name; with type 0 the manager opens that theme's
        // preview by itself.
        String dark = KeyboardThemeFactory.getSelectedKeyboardTheme(app, DARK).getName();
        ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)
                .putExtra("installed", true).putExtra("theme_name", dark).putExtra("theme_type", 0)).setup().get();
        // The "installed" extra selects page 2, the Installed tab, and marks that tab selected.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.themePager)).getCurrentItem());
        assertTrue(a.findViewById(R.id.tabInstalled).isSelected());
        // The preview starts only after asynchronous checks end, hence the wait for a started
        // activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(DARK, shadowOf(app).getNextStartedActivity().getStringExtra("data_theme"));
        a.findViewById(R.id.tabAll).performClick();
        assertEquals(1, ((ViewPager) a.findViewById(R.id.themePager)).getCurrentItem());

        // the screen left before the checks end: no preview
        final List<Runnable> queued = new ArrayList<Runnable>();
        // Queuing the tasks lets the checks finish while the screen is still up, with their
        // results still waiting on the looper.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<ThemeActivity> left = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)
                .putExtra("theme_name", dark).putExtra("theme_type", 0)).setup();
        for (Runnable r : queued)
            r.run();
        // The screen is destroyed before idling, so the checks' results arrive after it is gone
        // and must start nothing.
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Restores normal task execution for the rest of the test.
        ShadowPausedAsyncTask.reset();

        // type 2: no preview by itself
        a = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)
                .putExtra("theme_name", dark).putExtra("theme_type", 2)).setup().get();
        final GridView installed = (GridView) a.findViewById(R.id.installed_grid_view);
        waitFor(() -> count(installed) == 2);
        // The theme_type extra is stored in the static field; type 2 opens no preview.
        assertEquals(2, ThemeActivity.themeType);
        assertNull(shadowOf(app).getNextStartedActivity());

        // the rate notification opens the rate screen until the user has answered it
        Intent rate = new Intent(app, ThemeActivity.class).putExtra("notification_received", true);
        // notification_received opens the rate screen while the alert_rate preference is unset.
        Robolectric.buildActivity(ThemeActivity.class, rate).setup();
        assertEquals(KRateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alert_rate", true).commit();
        Robolectric.buildActivity(ThemeActivity.class, rate).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // a failed load leaves the empty text; back in the manager (each list's resume flags the other) both reload
    @Test
    public void failedLoadShowsEmptyTextAndReturningReloads() throws Exception {
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // Stopping the server first makes every load in the new manager fail.
        server.stop();
        installThemePackage(app);
        ActivityController<ThemeActivity> c = Robolectric.buildActivity(ThemeActivity.class,
                new Intent(app, ThemeActivity.class)).setup();
        final GridView featured = grid(c.get(), R.id.gridviewfeatured), all = grid(c.get(), R.id.gridviewall);
        // The progress layout sits in the same parent as the all grid; when it is GONE the failed
        // load has ended.
        final View progress = ((View) c.get().findViewById(R.id.gridviewall).getParent()).findViewById(R.id.progressLayout);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(0, count(all));
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.emptyTextA).getVisibility());
        // the package's themes have not passed the bundle check
        final GridView installed = (GridView) c.get().findViewById(R.id.installed_grid_view);
        // With the server down the bundle check fails, so the package's themes stay out and only
        // the 2 built-in ones show.
        waitFor(() -> count(installed) == 2);

        server = ThemesServer.start(port);
        // Pause then resume makes both lists and the installed grid load again, now against the
        // running server.
        c.pause().resume();
        waitFor(() -> count(all) == 8 && count(featured) == 5 && count(installed) == 4);
        assertEquals(View.GONE, c.get().findViewById(R.id.emptyTextA).getVisibility());
        assertTrue(ThemeActivity.featuredSeen && ThemeActivity.allSeen);
        // a passed check is remembered
        server.stop();
        // With the server stopped again, a new adapter that still holds the package's themes shows
        // the passed check was stored, not asked again.
        final Object checked = installed.getAdapter();
        c.pause().resume();
        waitFor(() -> installed.getAdapter() != checked);
        assertEquals("Example Green", names(installed).get(2));
        // a new manager starts with neither list seen
        ThemeActivity.featuredSeen = ThemeActivity.allSeen = true;
        // create alone is enough: a new manager clears both flags as it is created.
        Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)).create();
        assertFalse(ThemeActivity.featuredSeen || ThemeActivity.allSeen);
    }

    @Test
    public void restClientGetsTheServersAnswers() throws Exception {
        // Each call returns the server's JSON as a string; themes() checks its meta status and
        // collects the titles.
        KPlusRestClient c = KPlusRestClient.getInstance(app);
        assertEquals(8, themes(c.getThemes(1, 8)).size());
        assertEquals(Arrays.asList("Midnight Neon", "Bubble Gum", "Example Green"), themes(c.getThemes(2, 8)));
        // Recommended themes in pages of 3: page 2 holds featured items 4 and 5, Night Sky and
        // Candy Pink.
        assertEquals(Arrays.asList("Night Sky", "Candy Pink"), themes(c.getRecommendedThemes(2, 3)));
        assertEquals(Arrays.asList("Sunset Orange", "Desert Sunset"), themes(c.searchThemes("sunset", 1, 8)));
        // Both sunset matches fit on page 1, so page 2 is empty.
        assertEquals(0, themes(c.searchThemes("sunset", 2, 8)).size());
        // a word with a space or a slash is one path segment
        assertEquals(0, themes(c.searchThemes("sunset orange", 1, 8)).size());
        assertEquals(0, themes(c.searchThemes("sunset/orange", 1, 8)).size());
        // Status 1 for a known package, 0 for an unknown one.
        assertEquals(1, new JSONObject(c.checkBundle(OCEAN)).getInt("status"));
        assertEquals(0, new JSONObject(c.checkBundle("com.example.unknown")).getInt("status"));
        // An empty old token registers token-1; PUT swaps it for token-2, so a second swap from
        // token-1 finds nothing and gets 404.
        assertEquals(200, new JSONArray(c.postToken("", "token-1")).getJSONObject(0).getInt("status"));
        assertEquals(200, new JSONArray(c.putToken("token-1", "token-2")).getJSONObject(0).getInt("status"));
        assertEquals(404, new JSONArray(c.putToken("token-1", "token-3")).getJSONObject(0).getInt("status"));
    }

    /**
     * Installed grids hold KeyboardTheme items, read by name; server grids hold Themes, read by
     * title in titles().
     */
    private static List<String> names(GridView g) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < count(g); i++)
            names.add(((KeyboardTheme) g.getAdapter().getItem(i)).getName());
        return names;
    }

    private static List<String> themes(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        // Every answer is wrapped as {"meta":{"status"},"response":{"themes":[...]}}, and a
        // non-200 status fails the test here.
        assertEquals(200, o.getJSONObject("meta").getInt("status"));
        JSONArray a = o.getJSONObject("response").getJSONArray("themes");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++)
            titles.add(a.getJSONObject(i).getString("title"));
        return titles;
    }

    private static GridView grid(Activity a, int id) {
        return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
    }

    private static int count(GridView g) {
        // Before its first load a grid has no adapter, which counts as 0 so waitFor conditions can
        // be checked early.
        return g.getAdapter() == null ? 0 : g.getAdapter().getCount();
    }

    private static List<String> titles(GridView g) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count(g); i++)
            titles.add(((Themes) g.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    // the centre pixel of the screenshot on page `page`, or 0 while there is none
    private static int pagePixel(ViewPager pager, int page) {
        // The pager keeps only a few pages as children; the wanted one is laid out at page × pager
        // width, so page 1 of a 400px-wide pager has left 400.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            Drawable d = ((ImageView) v.findViewById(R.id.imageView)).getDrawable();
            if (v.getLeft() == page * pager.getWidth() && d != null)
                return centre(d);
        }
        return 0;
    }

    private static int centre(Drawable d) {
        // Drawables that are not bitmaps are drawn onto a 20×20 bitmap, whose centre is then (10,
        // 10).
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        if (b == null) {
            b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, 20, 20);
            d.draw(new Canvas(b));
        }
        // Returns the packed ARGB int, as the asserts compare it.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    // a finger drag by dy in small steps, held still before it lifts
    private static void scroll(GridView g, int dy) {
        // Negative dy drags up from 10px above the bottom, moving the list toward its end; with
        // height 800 and dy -1500, y runs from 790 to -710 in steps of 15.
        long t = SystemClock.uptimeMillis();
        int x = g.getWidth() / 2, y0 = dy < 0 ? g.getHeight() - 10 : 10, y = y0;
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 100; i++)
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y = y0 + dy * i / 100, 0));
        // Holding still for about a second before lifting leaves no fling velocity, so the list
        // stops where it was dragged.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, x, y, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 2010, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void pull(PullToRefreshGridView grid) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // Drags 590px down from near the top in 10px steps, a long pull the refresh view acts on
        // when its grid is at the top.
        for (int y = 20; y <= 600; y += 10)
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A real-time limit of 15 seconds, since the loads run on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // also lets the fake clock run, for the delayed messages of the image loader's threads
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // The real sleep gives background threads time to finish between checks.
            Thread.sleep(20);
        }
    }
}
