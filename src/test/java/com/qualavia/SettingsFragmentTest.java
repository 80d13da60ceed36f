/*
 * Tests the settings page and supplies helpers used by other test classes. openSettingsTab jumps
 * the pager to page 2, drains the looper and returns that page's fragment. click finds a
 * preference's row by object identity in the list adapter and clicks it. stoppedServices drains
 * the queue of stopped services into class names. The tests check the preference files that the
 * switch and checkboxes write, the services they start and stop, the reset dialog, the colour
 * chooser, and Setting_Activity hosting the same fragment.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The expected row count of the settings list adapter, checked in both the tab and
     * Setting_Activity.
     */
    static final int PREFERENCES = 9;
    Application app = RuntimeEnvironment.getApplication();

    static SettingsFragment openSettingsTab(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Passing false jumps without smooth scrolling, so the page is current before the looper
        // is drained.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        return (SettingsFragment) ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(2);
    }

    static void click(BasePreferenceFragment fragment, String key) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched to preferences by identity. An unknown key clicks nothing and fails
            // silently, which only shows up in later assertions.
            if (adapter.getItem(i) == fragment.findPreference(key)) list.performItemClick(null, i, adapter.getItemId(i));
        }
        ShadowLooper.idleMainLooper();
    }

    static List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        // Each call removes the entry it returns, so a later call lists only services stopped
        // after that.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        return stopped;
    }

    String stored(String file, String key) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
    }

    /** J6: the tab lists the preferences; the switch and checkboxes store what their readers read. */
    @Test
    public void settingsTabStoresWhatTheServicesRead() {
        MainActivity activity = DataUsageFragmentTest.startMain();
        SettingsFragment settings = openSettingsTab(activity);
        assertEquals(PREFERENCES, settings.getListView().getAdapter().getCount());
        // Clears services started during setup, so the next started service comes from the switch
        // click.
        shadowOf(app).clearStartedServices();

        click(settings, "mainkey_internet_speed");
        assertEquals("true", stored(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey));
        assertEquals("true", stored("Settingdata_notification", "Switchonoff_notification")); // the stored file and key keep their names
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        click(settings, "totaldataused");
        click(settings, "autorefreshkey_speed");
        click(settings, "original_checkbox_key_speed");
        assertEquals("true", stored(PrefKeys.totalDataPrefsName, PrefKeys.totalDataCheckKey));
        assertEquals("true", stored(PrefKeys.autoRefreshPrefsName, PrefKeys.autoRefreshKey));
        assertEquals("true", stored(PrefKeys.notificationPrefsName, PrefKeys.notificationKey));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first so the switch-off can be seen to remove it: none remain
        // afterwards.
        nm.notify(1, new Notification());
        click(settings, "mainkey_internet_speed");
        assertEquals("false", stored(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey));
        assertTrue(stoppedServices().contains(UpdateService.class.getName()));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void resetAsksThenDeletesOnlyOnYes() {
        UsageDatabase db = new UsageDatabase(app);
        db.insertRecord("Mon, 01 Jan", "1", "1", "2");
        SettingsFragment settings = openSettingsTab(DataUsageFragmentTest.startMain());

        click(settings, "reset_key");
        // Choosing No keeps the record and writes no resetdatapref value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, db.getAllDates().size());
        assertNull(stored(PrefKeys.mainPrefsName, "resetdatapref"));

        click(settings, "reset_key");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, db.getAllDates().size());
        assertEquals("Data Deleted", ShadowToast.getTextOfLatestToast());
        // "YES" is written only on the positive answer, along with the deletion and its toast.
        assertEquals("YES", stored(PrefKeys.mainPrefsName, "resetdatapref"));
    }

    /** J7: the colour preferences open the chooser; the chosen colours are stored for the overlay. */
    @Test
    public void chosenColoursAreStoredForTheOverlay() {
        MainActivity activity = DataUsageFragmentTest.startMain();
        SettingsFragment settings = openSettingsTab(activity);

        click(settings, "backgroundColor_key");
        ColorChooserDialog chooser = null;
        // The chooser is found among the support fragments; if there are several, the last match
        // wins.
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof ColorChooserDialog) chooser = (ColorChooserDialog) shown;
        }
        assertNotNull(chooser);
        activity.onColorSelection(chooser, Color.RED);
        click(settings, "text_Color_key");
        // The same chooser object is passed again. Which key receives the colour is therefore set
        // by the preference clicked just before, as the stored "color" and "color_text" values
        // show.
        activity.onColorSelection(chooser, Color.BLUE);

        assertEquals(Color.RED, app.getSharedPreferences(PrefKeys.colorPrefsName, 0).getInt("color", 0));
        assertEquals(Color.BLUE, app.getSharedPreferences(PrefKeys.colorPrefsName, 0).getInt("color_text", 0));
        // Starting the overlay paints it with the colours stored just above: red background and
        // blue text.
        OverlayServiceTest.assertPainted(Color.RED, Color.BLUE);
    }

    /** J10: Setting_Activity holds the same fragment in fragment_frame, and its preferences work. */
    @Test
    public void settingActivityHostsTheSettings() {
        // Recreating right after setup checks that restoring state does not add the fragment a
        // second time.
        Setting_Activity activity = Robolectric.buildActivity(Setting_Activity.class).setup().recreate().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size()); // not one more on recreation
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        assertEquals(PREFERENCES, settings.getListView().getAdapter().getCount());
        click(settings, "mainkey_internet_speed");
        assertEquals("true", stored(PrefKeys.mainPrefsName, PrefKeys.switchOnOffKey));
    }
}
