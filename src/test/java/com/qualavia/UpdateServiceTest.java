/*
 * Robolectric tests that drive UpdateService with a fake clock, shadow network state and shadow
 * traffic counters, then check what it writes to UsageDatabase, its static speed fields, its local
 * broadcasts and its notification. Each test starts the service once, moves the counters, then
 * calls tick() so that the next scheduled run measures the change since the previous one.
 * Preferences are written through store() before a tick, so the service reads them on that run.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Counter values are set in multiples of KB, so each asserted number is a count of kilobytes.
     */
    static final int KB = 1024;
    Application app;
    UsageDatabase db;
    /**
     * Counts local broadcasts with the action registered in setup; it starts at zero because JUnit
     * makes a new instance for each test.
     */
    int broadcasts;
    /**
     * Uses the same pattern and US locale as the database's date keys, so it can look up and
     * compare today's row.
     */
    String today = new SimpleDateFormat("EEE, dd MMM", Locale.US).format(new Date());
    int daysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);

    @Before
    public void wifiOnlyAndMainSwitchOn() {
        // Setup runs before each test, so every test begins on Wi-Fi with the main switch and auto
        // refresh on.
        app = RuntimeEnvironment.getApplication();
        db = new UsageDatabase(app);
        connect(ConnectivityManager.TYPE_WIFI);
        store(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey, "true");
        store(PrefKeys.autoRefreshPrefsName, PrefKeys.autoRefreshKey, "true");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.intent.PassedData"));
        // The mobile counters start at zero and the totals at 100 KB received and 10 KB sent, so
        // deltas are measured from these values.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        traffic(100 * KB, 10 * KB);
    }

    static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Both network types are cleared first, so only the requested type reports connected and
        // the other has no info.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(type, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    static void store(String file, String key, String value) {
        // commit() writes synchronously, so the value is in place before the next tick reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static void traffic(int rxBytes, int txBytes) {
        ShadowTrafficStats.setTotalRxBytes(rxBytes);
        ShadowTrafficStats.setTotalTxBytes(txBytes);
    }

    static void startService() {
        // Creates and starts the service; idling the main looper then runs the tasks already due,
        // which include its first run that seeds the month.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    static void tick() {
        // Advances the fake clock by one second and runs whatever falls due; each speed below
        // equals one step's delta, so one tick is one timer run.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** J2: the first tick seeds the month, the next adds the Wi-Fi deltas to today's row and publishes them. */
    @Test
    public void recordsWifiTrafficIntoTodaysRow() {
        startService();
        List<String> dates = db.getAllDates();
        assertEquals(daysInMonth, dates.size());
        assertEquals(today, dates.get(0));

        traffic(120 * KB, 15 * KB);
        tick();
        // 120 - 100 KB received plus 15 - 10 KB sent gives 25 on Wi-Fi.
        assertEquals(25.0, db.getWifiByDate(today), 0.001);
        assertEquals(0.0, db.getMobileByDate(today), 0.001);
        assertEquals(25.0, db.getAllTotals().get(0), 0.001);
        assertEquals(20, UpdateService.getDownloadKbps());
        assertEquals(5, UpdateService.getUploadKbps());
        // Matches the received total in megabytes: 120 / 1024 is about 0.117, shown as "0.12".
        assertEquals("0.12", UpdateService.dataUsedMb);
        assertTrue(broadcasts > 0);

        traffic(2168 * KB, 15 * KB); // a megabyte or more in one tick counts whole
        tick();
        // 2168 - 120 gives 2048 KB received and no new sent bytes, so the row grows from 25 to
        // 2073.
        assertEquals(2073.0, db.getWifiByDate(today), 0.001);
    }

    @Test
    public void switchingNetworksAddsNoStaleOrOtherNetworksTraffic() {
        startService();
        traffic(120 * KB, 15 * KB);
        tick();
        connect(ConnectivityManager.TYPE_MOBILE);
        ShadowTrafficStats.setMobileRxBytes(8 * KB);
        ShadowTrafficStats.setMobileTxBytes(KB);
        traffic(128 * KB, 16 * KB);
        // This is the first tick after the switch to mobile, so its deltas are expected to add
        // nothing to either column.
        tick();
        ShadowTrafficStats.setMobileRxBytes(20 * KB);
        ShadowTrafficStats.setMobileTxBytes(4 * KB);
        traffic(140 * KB, 19 * KB);
        tick();
        connect(ConnectivityManager.TYPE_WIFI);
        tick();
        assertEquals(25.0, db.getWifiByDate(today), 0.001);
        // Only the second mobile step counts: 20 - 8 plus 4 - 1 gives 15; the Wi-Fi row stays at
        // 25, and the tick after switching back adds nothing.
        assertEquals(15.0, db.getMobileByDate(today), 0.001);
    }

    @Test
    public void mobileTrafficGoesToTheMobileColumn() {
        connect(ConnectivityManager.TYPE_MOBILE);
        startService();
        ShadowTrafficStats.setMobileRxBytes(8 * KB);
        ShadowTrafficStats.setMobileTxBytes(2 * KB);
        tick();
        ShadowTrafficStats.setMobileRxBytes(20 * KB);
        ShadowTrafficStats.setMobileTxBytes(5 * KB);
        tick();
        // The expected 15 is just the second step, 12 received plus 3 sent, so the step to 8 and 2
        // adds nothing.
        assertEquals(15.0, db.getMobileByDate(today), 0.001);
        assertEquals(0.0, db.getWifiByDate(today), 0.001);
        assertEquals(12, UpdateService.getDownloadKbps());
    }

    @Test
    public void nothingIsRecordedOrBroadcastWhenSwitchedOff() {
        store(PrefKeys.autoRefreshPrefsName, PrefKeys.autoRefreshKey, "false");
        startService();
        tick();
        // With auto refresh off, a tick sends no broadcast.
        assertEquals(0, broadcasts);

        store(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey, "false");
        db.deleteAll(app);
        // With the main switch off, the tick does not seed the rows again after they were deleted.
        tick();
        assertEquals(0, db.getAllDates().size());
    }

    @Test
    public void resetFlagAndMonthEndReseedFromToday() {
        startService();
        db.deleteAll(app);
        store(PrefKeys.mainPrefsName, "resetdatapref", "YES");
        // The "YES" flag makes the next tick seed a full month of rows and set the flag back to
        // "NO".
        tick();
        assertEquals(daysInMonth, db.getAllDates().size());
        assertEquals("NO", app.getSharedPreferences(PrefKeys.mainPrefsName, 0).getString("resetdatapref", null));

        // the last seeded day is today: the month is used up
        db.deleteAll(app);
        db.insertRecord("Mon, 01 Jan", "7", "7", "14");
        db.insertRecord(today, "7", "7", "14");
        tick();
        List<String> dates = db.getAllDates();
        assertEquals(daysInMonth, dates.size());
        assertEquals(today, dates.get(0));
        // The new month starts at today with a zero total, so the 14 in the old rows is gone.
        assertEquals(0.0, db.getAllTotals().get(0), 0.001);
    }

    @Test
    public void unsupportedTrafficStatsShowsAlertAndSchedulesNothing() {
        // Sets the shadow counters back to their defaults, which the service must treat as
        // unsupported.
        ShadowTrafficStats.restoreDefaults();
        startService();
        assertEquals(app.getString(R.string.didntsupport), ShadowToast.getTextOfLatestToast());
        // An idle looper means no later run was scheduled.
        assertTrue(ShadowLooper.shadowMainLooper().isIdle());
        assertEquals(0, db.getAllDates().size());
    }

    /** J4: with the notification setting on, a tick posts the ongoing speed notification; off cancels it. */
    @Test
    public void speedNotificationFollowsItsSetting() {
        store(PrefKeys.notificationPrefsName, PrefKeys.notificationKey, "true");
        startService();
        traffic(130 * KB, 12 * KB);
        tick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.notification_betweenxml, n.icon);
        // Received 130 - 100 gives 30, used both as the icon level and as the "30kb/sec" text;
        // sent 12 - 10 gives "2kb/sec".
        assertEquals(30, n.iconLevel);
        View content = n.contentView.apply(app, new FrameLayout(app));
        assertEquals("30kb/sec", MainActivityTest.texts(content).get(0));
        assertTrue(MainActivityTest.texts(content).contains("2kb/sec"));
        assertTrue(MainActivityTest.texts(content).contains("0.13Mb"));
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        store(PrefKeys.notificationPrefsName, PrefKeys.notificationKey, "false");
        tick();
        // Turning the setting off and ticking again leaves no notification posted.
        assertEquals(0, shadowOf(nm).size());
    }
}
