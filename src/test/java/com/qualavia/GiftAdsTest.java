/*
 * Serves a promotion server from an in-process JDK HttpServer on a free loopback port. By default
 * it answers each request with the file at stubs/adserver plus the request path. When listBody is
 * set, it answers paths ending in getdata.php with that body instead. The server's base URL
 * reaches the code under test through the giftads.server system property. Each test opens the gift
 * preference on the settings page. The first test follows the started AdsList activity and its
 * market links. The second checks that nothing is started when the list reports a false status or
 * the server cannot be reached.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.sun.net.httpserver.HttpServer;

import aman.droidshift.com.giftadslibrary.AdsList;
import aman.droidshift.com.giftadslibrary.ResourceIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** J9 against the promotion server stand-in (stubs/adserver), served over HTTP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GiftAdsTest {
    Application app = RuntimeEnvironment.getApplication();
    HttpServer server;
    String listBody;

    @Before
    public void serveStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // listBody is read on each request, so a test can change it between clicks without
            // restarting the server.
            byte[] body = listBody != null && path.endsWith("getdata.php")
                    ? listBody.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(Paths.get("stubs/adserver" + path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends in /Promotion/, so request paths start with /Promotion/ and are served
        // from stubs/adserver/Promotion/.
        System.setProperty("giftads.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/Promotion/");
        // AsyncTasks run inline, so the fetch and its result handling finish within the preference
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With activity checking on, starting an intent that no activity resolves fails. This is
        // why answer registers a resolver before each item click.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void stop() {
        server.stop(0);
        // Clearing the property keeps this run's port, or the unreachable one set below, from
        // leaking into later tests.
        System.clearProperty("giftads.server");
    }

    Intent clickGift() {
        MainActivity activity = DataUsageFragmentTest.startMain();
        SettingsFragmentTest.click(SettingsFragmentTest.openSettingsTab(activity), "gift_key");
        // Returns null when the click started no activity, which is the signal the second test
        // checks.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a resolving activity for ACTION_VIEW on exactly this URI, so the item click's
     * intent can be started while activity checking is on.
     */
    static void answer(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void giftOpensThePromotedAppsAndTheMarket() {
        Intent opened = clickGift();
        assertEquals(AdsList.class.getName(), opened.getComponent().getClassName());
        AdsList ads = Robolectric.buildActivity(AdsList.class, opened).setup().get();
        assertEquals("Special For you", ads.getSupportActionBar().getTitle());
        assertEquals("Try our Some More Awesome Apps", ads.getSupportActionBar().getSubtitle());
        assertEquals(Color.parseColor("#3b8d3b"), ads.getWindow().getStatusBarColor());

        ListView list = (ListView) ads.findViewById(ResourceIds.ad_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, new FrameLayout(ads));
        // Drains main-looper work posted while the row was bound, before its views are inspected.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Data Saver Pro", "Cut the data your apps use"), MainActivityTest.texts(row));
        int rating = ((RatingBar) row.findViewById(ResourceIds.list_rating)).getProgress();
        // The rating is checked against a range rather than an exact value.
        assertTrue(rating >= 7 && rating <= 14);
        assertNotNull(((ImageView) row.findViewById(ResourceIds.list_icon)).getDrawable());

        answer("market://details?id=com.example.datasaver");
        list.performItemClick(row, 0, 0);
        assertEquals("market://details?id=com.example.datasaver", shadowOf(ads).getNextStartedActivity().getDataString());

        answer("https://play.google.com/store/apps/details?id=com.example.wifimap");
        // The view passed is row 0's, but the position argument, 1, decides which entry is opened.
        list.performItemClick(row, 1, 1);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.wifimap", shadowOf(ads).getNextStartedActivity().getDataString());
    }

    @Test
    public void giftOpensNothingWhenStatusIsFalseOrServerIsUnreachable() {
        // Each pair of calls first checks that the gift click does start an activity, then changes
        // one thing and expects none. A null result therefore comes from the change, not from the
        // setup.
        assertNotNull(clickGift());
        listBody = "{\"status\": false, \"result\": []}";
        assertNull(clickGift());

        listBody = null;
        assertNotNull(clickGift());
        // Pointing at port 1 on loopback makes the request fail while the local server keeps
        // running.
        System.setProperty("giftads.server", "http://127.0.0.1:1/Promotion/");
        assertNull(clickGift());
    }
}
