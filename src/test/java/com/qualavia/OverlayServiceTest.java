/*
 * Tests the floating overlay through OverlayService's statics overlayView, overlayParent and
 * windowManager, with speeds and data used fed through UpdateService's static fields. The helpers
 * start the service and drain the looper, look up overlay texts, and check whether the view is
 * attached to the shadow window manager. assertPainted, also used by SettingsFragmentTest, starts
 * the overlay and compares its colours. The first test covers the texts, the one-second refresh,
 * dragging, tapping and teardown. The second follows the settings switch through the permission
 * request to starting, stopping and restarting the service.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    Application app = RuntimeEnvironment.getApplication();

    static ServiceController<OverlayService> startOverlay() {
        // Flags 0 and start id 1 are handed straight to the service's start command.
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return overlay;
    }

    static TextView text(int id) {
        return (TextView) OverlayService.overlayView.findViewById(id);
    }

    static boolean windowShown() {
        // The shadow window manager's views are those added and not yet removed, so this shows
        // whether the overlay is currently on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(OverlayService.windowManager)).getViews().contains(OverlayService.overlayView);
    }

    static void assertPainted(int background, int textColor) {
        startOverlay();
        // The GradientDrawable's colour is a ColorStateList, so its default colour is what gets
        // compared.
        assertEquals(background, ((GradientDrawable) OverlayService.overlayParent.getBackground()).getColor().getDefaultColor());
        assertEquals(textColor, text(R.id.download_text_Overlay_widget).getCurrentTextColor());
        assertEquals(textColor, text(R.id.setdata_Overlay_widget).getCurrentTextColor());
    }

    String nextStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** J8: the window shows the speeds at the rate setting, the data used with total-data on; drag and tap. */
    @Test
    public void overlayShowsSpeedsMovesAndOpensTheApp() {
        // The statics are set before the start because the first texts already show them: 12 and 3
        // kb/s.
        UpdateService.mDownloadKbps = 12;
        UpdateService.mUploadKbps = 3;
        UpdateService.dataUsedMb = "1.50";
        ServiceController<OverlayService> overlay = startOverlay();
        assertTrue(windowShown());
        assertEquals("12kb/s", text(R.id.download_text_Overlay_widget).getText().toString());
        assertEquals("3kb/s", text(R.id.upload_text_Overlay_widget).getText().toString());
        // Total data is off by default, so its text stays hidden until the preference below is
        // stored.
        assertEquals(View.GONE, text(R.id.setdata_Overlay_widget).getVisibility());

        UpdateService.mDownloadKbps = 40;
        UpdateServiceTest.store(PrefKeys.totalDataPrefsName, PrefKeys.totalDataCheckKey, "true");
        // Advancing the clock by 1000 ms lets one refresh run, which picks up both the new speed
        // of 40 and the total-data preference.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("40kb/s", text(R.id.download_text_Overlay_widget).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.setdata_Overlay_widget).getVisibility());
        assertEquals("1.50Mb", text(R.id.setdata_Overlay_widget).getText().toString());

        View parent = OverlayService.overlayParent; // touched in its padding, clear of the texts and icons
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 31, 41, 0));
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) OverlayService.overlayView.getLayoutParams();
        // x and y end up at the pointer's travel: 31-1=30 and 41-1=40.
        assertEquals(30, moved.x);
        assertEquals(40, moved.y);

        text(R.id.download_text_Overlay_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Both the speed text and the image open MainActivity.
        OverlayService.overlayView.findViewById(R.id.imageView_Overlay_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        overlay.destroy(); // the window goes and its refresh stops
        assertFalse(windowShown());
        UpdateService.mDownloadKbps = 50;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The text stays at 40 although the speed is now 50, which shows that no refresh ran after
        // destroy.
        assertEquals("40kb/s", text(R.id.download_text_Overlay_widget).getText().toString());
    }

    @Test
    public void overlaySwitchAsksForPermissionStartsStopsAndRestarts() {
        // Without overlay permission, turning the switch on starts a permission request instead of
        // the service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = DataUsageFragmentTest.startMain();
        SettingsFragment settings = SettingsFragmentTest.openSettingsTab(activity);
        // Clears services started during setup, so nextStartedService sees only those caused by
        // the clicks below.
        shadowOf(app).clearStartedServices();

        SettingsFragmentTest.click(settings, "widgetkey_speed");
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null); // refused: not asked again, switch off
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The refusal is stored as "false" under "Markset" in the main preferences file.
        assertEquals("false", app.getSharedPreferences(PrefKeys.mainPrefsName, 0).getString("Markset", null));
        SettingsFragmentTest.click(settings, "widgetkey_speed");
        // A click after the refusal asks again, and no service starts while that request is
        // pending.
        ask = shadowOf(activity).getNextStartedActivityForResult();
        assertNull(nextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The service starts only when the result comes back OK and permission is now granted.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(OverlayService.class.getName(), nextStartedService());

        startOverlay();
        // With the service running, the click stops it and its window is removed.
        SettingsFragmentTest.click(settings, "widgetkey_speed");
        assertTrue(SettingsFragmentTest.stoppedServices().contains(OverlayService.class.getName()));
        assertFalse(windowShown());

        // Now that permission is granted, the next click starts the service directly without
        // asking.
        SettingsFragmentTest.click(settings, "widgetkey_speed");
        assertEquals(OverlayService.class.getName(), nextStartedService());

        // A new activity opened on the settings page restarts both services, UpdateService before
        // OverlayService.
        SettingsFragmentTest.openSettingsTab(DataUsageFragmentTest.startMain());
        assertEquals(UpdateService.class.getName(), nextStartedService());
        assertEquals(OverlayService.class.getName(), nextStartedService());
    }
}
