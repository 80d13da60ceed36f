/*
 * Hosts the main screen. It has a ViewPager with three tabs (data usage, per-app usage, settings)
 * bound to a SmartTabLayout, a floating button that rebuilds the data-usage list, and a back
 * button that needs two presses to exit. It receives colour picks from the Material colour chooser
 * and stores them in the colour preferences, where OverlayService reads "color" and "color_text"
 * on every refresh. onCreate also shows an already loaded interstitial ad and shows a Snackbar
 * when the stored switch value is "false".
 */
package com.qualavia;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class MainActivity extends AppCompatActivity implements ColorChooserDialog.ColorCallback
{
	/**
	 * Static so other screens can reach it; AppUsageFragment hides it when that fragment becomes
	 * hidden. It is null until onCreate runs.
	 */
	public static FloatingActionButton fab;
	private ViewPager viewPager;
	private SharedPreferences settingsPrefs,colorPrefs;
	private String internetEnabledFlag;
	private SmartTabLayout tabLayout;
	private SharedPreferences.Editor colorEditor,textColorEditor;
	private CoordinatorLayout coordinatorLayout;
	private boolean backPressedOnce=false;
	/**
	 * The last colour picked, kept whichever preference key it was stored under.
	 */
	public static int selectedColor;

	@Override
	public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {

		Log.e("flag=======",""+SettingsFragment.selectedIndex);
		// SettingsFragment.selectedIndex chooses the target key, so it has to be set before the
		// chooser is shown.
		int flag=SettingsFragment.selectedIndex;
		MainActivity.selectedColor=selectedColor;

		// flag 0 stores the overlay background colour, anything else the text colour
		if(flag==0){
			colorEditor=colorPrefs.edit();
			colorEditor.putInt("color", MainActivity.selectedColor);
			Log.e("flag====put back",""+ MainActivity.selectedColor);
			// commit stores the value before returning, so the overlay's next refresh picks up the
			// new colour.
			colorEditor.commit();
		}
		else{
		textColorEditor=colorPrefs.edit();
		textColorEditor.putInt("color_text",MainActivity.selectedColor);
		Log.e("flag====put text",""+MainActivity.selectedColor);
			textColorEditor.commit();
		}
	}



	public void showHighlightColorDialog()
	{
		Log.e("IINSIDE COLORD I","Dialgo");
		// Accent mode without custom hex input. The chosen colour comes back through
		// onColorSelection, because this activity implements ColorCallback.
		ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(this, R.string.setting_highlight_color);
			builder.titleSub(R.string.setting_highlight_color);
			builder.accentMode(true);
			builder.doneButton(R.string.md_done_label);
			builder.cancelButton(R.string.md_cancel_label);
			builder.backButton(R.string.md_back_label);
			builder.dynamicButtonColor(false);
			builder.allowUserColorInput(false);
			builder.tag("HighlightColor");
			builder.show();
	}
	@Override
	public void onBackPressed() {
		// The first press sets backPressedOnce and shows a toast. Only a second press within 2000
		// ms reaches super and closes the activity; after that delay the posted runnable clears
		// the flag again.
		if (backPressedOnce) {
			super.onBackPressed();
			return;
		} else {
			backPressedOnce = true;
			Toast.makeText(this, getApplication().getString(R.string.pressagaintoexist), Toast.LENGTH_LONG).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					backPressedOnce = false;
				}
			}, 2000);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		settingsPrefs = getSharedPreferences(PrefKeys.mainPrefsName,MODE_PRIVATE);
		colorPrefs = getSharedPreferences(PrefKeys.colorPrefsName, MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// The navigation bar colour API exists only from Lollipop, hence the version check.
			window.setNavigationBarColor(Color.parseColor("#3b8d3b"));
		}
		// an ad loads in the background: show the one an earlier start loaded, then load the next
		if(NetworkUtils.interstitialAd!=null && NetworkUtils.interstitialAd.isLoaded())
		{
			NetworkUtils.interstitialAd.show();
			Log.e("INSIDE","showing first add");
		}
		NetworkUtils.loadInterstitialAd(this);

		// Stored as the string "true" or "false" under the same key that UpdateService checks
		// before counting usage. A missing value counts as "false".
		internetEnabledFlag = settingsPrefs.getString(PrefKeys.switchOnOffKey, "false");
		coordinatorLayout = (CoordinatorLayout) findViewById(R.id.layout);
		if (internetEnabledFlag.equals("false")) {
			Snackbar.make(coordinatorLayout, getApplication().getString(R.string.EnableInternet), Snackbar.LENGTH_LONG)
					.show();
		}

		FragmentManager fm =getSupportFragmentManager();
		// The order of the add calls fixes the page positions: data usage 0, app data 1, settings
		// 2.
		FragmentPagerItems fragmentPager = FragmentPagerItems.with(this)
				                     .add(R.string.DataUsage, DataUsageFragment.class)
				                     .add(R.string.Appdata, AppUsageFragment.class)
				                     .add(R.string.Settings, SettingsFragment.class)
				                     .create();

		FragmentPagerItemAdapter pagerAdapter = new FragmentPagerItemAdapter(fm, fragmentPager);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(pagerAdapter);
		tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
		// The tab strip takes its titles from the pager adapter set just above.
		tabLayout.setViewPager(viewPager);

		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// reload the usage lists from the database and refresh the list, while the tab has its view
				if (DataUsageFragment.usageListView == null) return;
				// Each list comes from a separate DAO query, and all four are handed to
				// UsageListAdapter side by side.
				DataUsageFragment.dates=DataUsageFragment.monthlyDataDao.getAllDates();
				DataUsageFragment.mobileUsage=DataUsageFragment.monthlyDataDao.getAllMobiles();
				DataUsageFragment.wifiUsage=DataUsageFragment.monthlyDataDao.getAllWifis();
				DataUsageFragment.totalUsage=DataUsageFragment.monthlyDataDao.getAllTotals();
				DataUsageFragment.usageAdapter=new UsageListAdapter(MainActivity.this, DataUsageFragment.dates,
						DataUsageFragment.mobileUsage, DataUsageFragment.wifiUsage, DataUsageFragment.totalUsage);
				DataUsageFragment.usageListView.setAdapter(DataUsageFragment.usageAdapter);
			}
		});
	}
}
