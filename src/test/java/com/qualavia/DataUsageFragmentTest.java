/*
 * Tests the daily-usage page and supplies two helpers used across the suite. startMain fully sets
 * up MainActivity and drains the main looper. row renders one adapter position into its list of
 * texts. The tests seed UsageDatabase and preferences through UpdateServiceTest's helpers, then
 * reach the list and the button only through the static DataUsageFragment.usageListView and
 * MainActivity.fab. The results therefore depend on those statics being set while the page's view
 * exists and cleared once it goes.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataUsageFragmentTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Formatted like the stored record dates. A record inserted under this value is expected to
     * show as "Today" in the first row.
     */
    String today = new SimpleDateFormat("EEE, dd MMM", Locale.US).format(new Date());

    static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static List<String> row(ListAdapter adapter, int position) {
        // Passing a null convertView and a fresh parent makes each call inflate a new row.
        return MainActivityTest.texts(adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication())));
    }

    /** J3: with the switch on and a network the tab lists the days; the broadcast and the FAB reload it. */
    @Test
    public void listsDailyUsageAndReloads() {
        // Listing needs both an active network and the switch preference set to "true"; the second
        // test removes each of these in turn.
        UpdateServiceTest.connect(ConnectivityManager.TYPE_WIFI);
        UpdateServiceTest.store(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey, "true");
        UsageDatabase db = new UsageDatabase(app);
        // The columns are download, upload and total in kb, given as strings. 2048 kb shows as
        // "2.0mb", 512.5 stays "512.5kb", and 2560.5/1024 ≈ 2.5005 shows as "2.5mb".
        db.insertRecord(today, "2048", "512.5", "2560.5");
        db.insertRecord("Sun, 01 Feb", "0", "1.25", "1.25");
        MainActivity activity = startMain();

        ListAdapter adapter = DataUsageFragment.usageListView.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(Arrays.asList("Today", "2.0mb", "512.5kb", "2.5mb"), row(adapter, 0));
        // Adjacent rows get different background colours: row 0 uses one colour and row 1 the
        // other.
        assertEquals(Color.parseColor("#7d3a7d"), ((ColorDrawable) adapter.getView(0, null, null).getBackground()).getColor());
        assertEquals(Arrays.asList("Sun, 01 Feb", "0.0kb", "1.25kb", "1.25kb"), row(adapter, 1));
        assertEquals(Color.parseColor("#4c5887"), ((ColorDrawable) adapter.getView(1, null, null).getBackground()).getColor());

        db.insertRecord("Mon, 02 Feb", "0", "0", "0");
        // The local broadcast alone makes the page reload, so the count goes from 2 to 3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.intent.PassedData"));
        ShadowLooper.idleMainLooper();
        assertEquals(3, DataUsageFragment.usageListView.getAdapter().getCount());

        db.insertRecord("Tue, 03 Feb", "0", "0", "0");
        // The button's reload is synchronous: the count reaches 4 without idling the looper.
        MainActivity.fab.performClick();
        assertEquals(4, DataUsageFragment.usageListView.getAdapter().getCount());

        SettingsFragmentTest.openSettingsTab(activity); // the tab's view goes, and the statics let go of it
        assertEquals(null, DataUsageFragment.usageListView);
        // Clicking the button after usageListView has been cleared must not throw.
        MainActivity.fab.performClick();
    }

    @Test
    public void switchOffOrNoNetworkToastsInsteadOfListing() {
        // With the switch off by default, the page only shows a toast and never sets an adapter.
        startMain();
        assertEquals(app.getString(R.string.EnableInternet), ShadowToast.getTextOfLatestToast());
        assertEquals(null, DataUsageFragment.usageListView.getAdapter());

        UpdateServiceTest.store(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey, "true");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "no connection" is produced here, even with the switch on.
        shadowOf(cm).setActiveNetworkInfo(null);
        startMain();
        assertEquals(app.getString(R.string.Nointernet), ShadowToast.getTextOfLatestToast());
        assertEquals(null, DataUsageFragment.usageListView.getAdapter());
    }

    @Test
    public void unitsSwitchToMbFromRounded1024Kb() {
        // Units change on the value rounded to two places. 1023.994 rounds to 1023.99 and stays in
        // kb. 1023.996 rounds to 1024.00 and becomes 1.0mb. 1536/1024 gives 1.5mb.
        List<Double> values = Arrays.asList(1023.994, 1023.996, 1536.0);
        UsageListAdapter adapter = new UsageListAdapter(app, Arrays.asList("a", "b", "c"), values, values, values);
        assertEquals("1023.99kb", row(adapter, 0).get(1));
        assertEquals("1.0mb", row(adapter, 1).get(1));
        assertEquals("1.5mb", row(adapter, 2).get(1));
    }
}
