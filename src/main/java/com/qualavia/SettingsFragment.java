/*
 * Settings screen that mirrors each preference change into SharedPreferences as a "true" or
 * "false" string and starts or stops the overlay and update services to match. onCreate inflates
 * the preference XML and initialises ads. initPreferences then looks up the preferences and opens
 * the preference files, and only after that are listeners attached, because they use the fields it
 * sets. Turning the overlay on goes through the draw-over-apps permission on newer Android and
 * finishes in onActivityResult. overlayPrefs and mainPrefs open the same file, so the "Markset"
 * flag written through one is read through the other.
 */
package com.qualavia;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.jenzz.materialpreference.SwitchPreference;

import aman.droidshift.com.giftadslibrary.AdsManager;

public class SettingsFragment extends BasePreferenceFragment {
    /**
     * Several preference handles are static, so every instance of this fragment shares them, and
     * each run of initPreferences reassigns them.
     */
    private static SharedPreferences autoRefreshPrefs;
    private static SharedPreferences.Editor autoRefreshEditor;
    public static CheckBoxPreference notificationCheckbox;
    public static CheckBoxPreference autoRefreshCheckbox;
    private static SharedPreferences notificationPrefs;
    private static SharedPreferences.Editor notificationEditor;
    private NotificationManager notificationManager;
    public  static int selectedIndex;
    private Preference backgroundColorPref;
    private Preference textColorPref;
    private SharedPreferences.Editor resetEditor;
    private Preference resetPref;
    public UsageDatabase usageDatabase;
    private Preference giftPref;
    private static SharedPreferences miscPrefs;
    private SharedPreferences mainPrefs;
    private SwitchPreference mainSwitch;
    private Intent updateIntent;
    private SwitchPreference overlaySwitch;
    public SharedPreferences.Editor overlayEditor;

    /**
     * Request code tying the overlay permission screen launched in requestOverlayPermission to the
     * check in onActivityResult.
     */
    public static int overlayRequestCode = 1234;


    private static SharedPreferences overlayPrefs;
    private SharedPreferences dataPrefs;


    public SharedPreferences.Editor totalDataEditor;
    private SharedPreferences totalDataPrefs;
    private CheckBoxPreference totalDataCheckbox;


    private String overlayState;

    private void showDeleteDialog() {
        // Asks for confirmation before wiping all usage data; only the positive button changes
        // anything.
        new AlertDialog.Builder(getActivity())
                .setTitle("Delete entry")
                .setMessage("Are you sure you want to delete this entry ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every record, then sets "resetdatapref" to "YES" in the main
                        // preferences with a synchronous commit, so the flag is on disk before the
                        // click handler returns.
                        usageDatabase.deleteAll(getActivity());

                        resetEditor = mainPrefs.edit();
                        resetEditor.putString("resetdatapref", "YES").commit();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond letting the dialog dismiss itself.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Must run after addPreferencesFromResource, because each findPreference lookup here returns
     * null until the screen has been loaded.
     */
    private void initPreferences() {



        usageDatabase = new UsageDatabase(getActivity());

        totalDataCheckbox = (CheckBoxPreference) getPreferenceScreen().findPreference("totaldataused");


        // Opens the same file as mainPrefs below; overlayEditor writes the "Markset" flag that the
        // startup check at the end of this method reads.
        overlayPrefs = getActivity().getSharedPreferences(PrefKeys.mainPrefsName, Context.MODE_PRIVATE);
        overlayEditor = overlayPrefs.edit();


        totalDataPrefs = getActivity().getSharedPreferences(PrefKeys.totalDataPrefsName,Context.MODE_PRIVATE);
        totalDataEditor = totalDataPrefs.edit();


        overlaySwitch = (SwitchPreference) getPreferenceScreen().findPreference("widgetkey_speed");

        mainPrefs = getActivity().getSharedPreferences(PrefKeys.mainPrefsName, Context.MODE_PRIVATE);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        autoRefreshPrefs = getActivity().getSharedPreferences(PrefKeys.autoRefreshPrefsName, Context.MODE_PRIVATE);
        autoRefreshEditor = autoRefreshPrefs.edit();
        miscPrefs = getActivity().getSharedPreferences(PrefKeys.miscPrefsName, Context.MODE_PRIVATE);
        miscPrefs.edit();

        notificationPrefs = getActivity().getSharedPreferences(PrefKeys.notificationPrefsName, Context.MODE_PRIVATE);
        notificationEditor = notificationPrefs.edit();

        dataPrefs = getActivity().getSharedPreferences("Data", Context.MODE_PRIVATE);
        dataPrefs.edit();

        new UsageDatabase(getActivity());

        notificationCheckbox = (CheckBoxPreference) getPreferenceScreen().findPreference("original_checkbox_key_speed");

        mainSwitch = (SwitchPreference) getPreferenceScreen().findPreference("mainkey_internet_speed");

        autoRefreshPrefs = getActivity().getSharedPreferences(PrefKeys.autoRefreshPrefsName, Context.MODE_PRIVATE);
        autoRefreshCheckbox = (CheckBoxPreference) getPreferenceScreen().findPreference("autorefreshkey_speed");


        backgroundColorPref = findPreference("backgroundColor_key");
        textColorPref = findPreference("text_Color_key");
        giftPref = findPreference("gift_key");
        resetPref = findPreference("reset_key");



        // Brings the overlay in line with the stored choice each time the screen is built.
        // "Markset" defaults to "false", so on a fresh install the service is stopped.
        try {

            overlayState = mainPrefs.getString("Markset", "false");
        }catch (Exception e){
            e.printStackTrace();
        }
         // Any stored value other than exactly "true" leads to stopping the overlay service.
         if(overlayState.equals("true")){
             Intent startIntent = new Intent(getActivity(), OverlayService.class);
             getActivity().startService(startIntent);

        }
         else
        {
            Intent startIntent = new Intent(getActivity(), OverlayService.class);
            getActivity().stopService(startIntent);
        }


    }





    /**
     * Order matters here. The preferences are inflated first. AdsManager is initialised so the
     * gift preference can later call showAds. The backup ad starts loading so it may be ready by
     * the time the main switch is turned on.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.activity_settings);

        AdsManager.init(getActivity(), Color.parseColor("#3b8d3b"));
        NetworkUtils.loadBackupInterstitialAd(getActivity());

        initPreferences();




        overlaySwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object o) {

                // The new value arrives as a Boolean and is stored in its string form. commit
                // writes synchronously, so the flag is saved before the service is started or
                // stopped.
                overlayEditor.putString("Markset",o.toString());
                overlayEditor.commit();


                if(o.toString().equals("true")){

                    // Below API 23 there is no runtime overlay permission to check, so the service
                    // starts directly; above 22 the permission may first need to be granted.
                    if(Build.VERSION.SDK_INT>22)
                    requestOverlayPermission();
                    else {
                        Intent startIntent = new Intent(getActivity(), OverlayService.class);
                        getActivity().startService(startIntent);
                    }
                }
                else {
                    Intent stopIntent = new Intent(getActivity(), OverlayService.class);
                    getActivity().stopService(stopIntent);


                    try {
                        // Removes the overlay view through the service's static fields. A failure,
                        // for example when the view is not attached, is caught and only printed.
                        OverlayService.windowManager.removeView(OverlayService.overlayView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Returning true accepts the change, so the switch takes the new state and also
                // persists it under its own key.
                return true;

            }
        });






        totalDataCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {


                // Stores the checkbox state under totalDataCheckKey in its own preferences file,
                // as a string rather than a boolean.
                totalDataEditor.putString(PrefKeys.totalDataCheckKey,o.toString());
                totalDataEditor.apply();

                Log.e("ADD VISI" , o.toString());

                return true;
            }
        });






        autoRefreshCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Auto refresh and notifications follow the same pattern, each in its own
                // preferences file.
                autoRefreshEditor.putString(PrefKeys.autoRefreshKey, o.toString());
                autoRefreshEditor.apply();

                return true;
            }
        });


        notificationCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                notificationEditor.putString(PrefKeys.notificationKey, o.toString());
                notificationEditor.apply();

                return true;
            }
        });



        mainSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object o) {

                // A fresh editor on mainPrefs replaces overlayEditor. apply updates the in-memory
                // preferences at once, so the read on the next line already sees the new value.
                overlayEditor = mainPrefs.edit();
                overlayEditor.putString(PrefKeys.switchOnOffKey, o.toString()).apply();

                // When switched on, the backup interstitial is shown only if it has finished
                // loading. UpdateService is started only if it is not already running, so toggling
                // on again does not start a second request.
                if (mainPrefs.getString(PrefKeys.switchOnOffKey, "false").equals("true")) {

                    //show ads for user
                    if (NetworkUtils.backupInterstitialAd.isLoaded()) {
                        NetworkUtils.backupInterstitialAd.show();

                    }

                    if (!PrefKeys.isServiceRunning(getActivity(), UpdateService.class)) {
                        updateIntent = new Intent(getActivity(), UpdateService.class);
                        getActivity().startService(updateIntent);

                    }
                } else {
                    // Switching off clears every notification this app has posted before stopping
                    // UpdateService.
                    notificationManager.cancelAll();
                    getActivity().stopService(new Intent(getActivity(), UpdateService.class));

                }
                return true;
            }
        });



        backgroundColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The colour dialog lives in MainActivity, so the click is ignored when the
                // fragment is detached or hosted elsewhere. selectedIndex 0 marks the background
                // colour as the target.
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showHighlightColorDialog();
                    selectedIndex = 0;
                }
                return true;
            }
        });

        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showHighlightColorDialog();
                    // Value 1 marks the text colour as the target of the same dialog.
                    selectedIndex = 1;
                }
                return true;
            }
        });

        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDeleteDialog();
                return true;
            }
        });

        giftPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                AdsManager.showAds();

                return true;
            }
        });


    }


    /**
     * On API 23 and up, opens the system overlay permission screen for this package if the
     * permission is missing, and otherwise starts OverlayService directly. On older versions it
     * does nothing, which is why the switch listener starts the service itself there.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if (!Settings.canDrawOverlays(getActivity())) {

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, overlayRequestCode);
            } else
            {
                    Intent startIntent = new Intent(getActivity(), OverlayService.class);
                    getActivity().startService(startIntent);
                }

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is ignored; the permission is checked directly after the user returns from
        // the settings screen.
        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    // refused: the overlay stays off instead of asking again
                    overlaySwitch.setChecked(false);
                    // Unchecking the switch in code does not fire its change listener, so the
                    // "false" flag is written here by hand.
                    overlayEditor.putString("Markset", "false").commit();

                } else {
                    Intent startIntent = new Intent(getActivity(), OverlayService.class);
                    getActivity().startService(startIntent);
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean b) {
        super.onHiddenChanged(b);
        // Only hiding is handled: the shared floating action button is hidden while this fragment
        // is hidden, and nothing here shows it again.
        if (b) {
            MainActivity.fab.setVisibility(View.GONE);
        }
    }
}
