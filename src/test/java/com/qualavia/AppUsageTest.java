/*
 * Robolectric tests for the app-usage page. The first test starts MainActivity with AsyncTasks run
 * inline and checks that the second pager page shows its information text, and that exactly one
 * progress dialog was shown and is now closed. The second test registers a fake package under a
 * uid and checks that AppUsageAdapter renders that uid's row as the label, a megabyte text and an
 * icon.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppUsageTest {
    Context app = RuntimeEnvironment.getApplication();

    /** J5: with no /proc/uid_stat here the load ends, its progress dialog closes and the information text shows. */
    @Test
    public void appDataTabEndsWithTheInformationText() {
        // AsyncTasks now run synchronously on the calling thread, so the load is finished before
        // the activity's setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = DataUsageFragmentTest.startMain();
        // Drains main-looper work posted by the load, such as dismissing its dialog, before
        // anything is checked.
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(1).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.information_appsusage).getVisibility());
        // getShownDialogs covers every dialog shown so far, not only the open ones. The loop
        // therefore demands exactly one ProgressDialog and requires it to be closed.
        int progressDialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                progressDialogs++;
                assertFalse(dialog.isShowing());
            }
        }
        assertEquals(1, progressDialogs);
    }

    @Test
    public void adapterShowsLabelMegabytesAndIcon() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.meter";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Example Meter";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setNameForUid(10123, info.packageName);

        // Each entry is {uid, amount}. Uid 10123 resolves through setNameForUid to the installed
        // package, and the amount 5 is expected to be rendered as "5Mb".
        AppUsageAdapter adapter = new AppUsageAdapter(app, Collections.singletonList(new long[]{10123, 5}));
        View row = adapter.getView(0, null, new FrameLayout(app));
        // texts walks the row in view order, so the label has to come before the amount.
        assertEquals(Arrays.asList("Example Meter", "5Mb"), MainActivityTest.texts(row));
        assertNotNull(((ImageView) row.findViewById(R.id.app_icon_appdatausage)).getDrawable());
    }
}
