/*
 * Resolves the launcher activity declared for this package and builds it. It then checks the three
 * titled tabs, the button and the EnableInternet snackbar text, and that the first back press only
 * toasts while the second one finishes the activity. texts, used throughout the suite, collects
 * every TextView's text under a view, depth first and in child order.
 */
package com.qualavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the manifest's launcher starts MainActivity with its tabs, FAB, snackbar and back handling. */
    @Test
    public void launcherShowsTabsSnackbarAndLeavesOnSecondBack() throws Exception {
        // setPackage limits resolution to this app's own launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.qualavia");
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // asSubclass throws ClassCastException if the launcher's class is not MainActivity or a
        // subclass of it.
        Class<? extends MainActivity> type = Class.forName(launcher.activityInfo.name).asSubclass(MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(type, launch).setup().get();
        ShadowLooper.idleMainLooper();

        SmartTabLayout tabs = (SmartTabLayout) activity.findViewById(R.id.viewpagertab);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] titles = {R.string.DataUsage, R.string.Appdata, R.string.Settings};
        for (int i = 0; i < 3; i++) {
            assertEquals(activity.getString(titles[i]), ((TextView) tabs.getTabAt(i)).getText().toString());
        }
        // At least two pages already have views attached as children of the pager.
        assertTrue(pager.getChildCount() >= 2);
        assertNotNull(activity.findViewById(R.id.fab));
        // The EnableInternet text is looked for anywhere under the layout view, which is where the
        // snackbar's text ends up.
        assertTrue(texts(activity.findViewById(R.id.layout)).contains(activity.getString(R.string.EnableInternet)));

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressagaintoexist), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Any TextView subclass, such as a Button, is collected too. A view is added before its
        // children, which is the order the list assertions rely on.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
