/*
 * Static helpers shared across the app: rounding a double to a given number of decimals, loading
 * two interstitial ads into shared static fields, seeding one zeroed usage row per day into
 * UsageDatabase, and checking mobile, Wi-Fi or any connectivity through ConnectivityManager. Each
 * load call replaces the ad object in its field. Because loading is asynchronous, callers such as
 * the settings screen check isLoaded before showing an ad.
 */
package com.qualavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NetworkUtils {
    public static InterstitialAd interstitialAd;

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back. For example,
     * roundTo(3.14159, 2) scales to 314.159, rounds to 314 and returns 3.14. Negative places are
     * rejected.
     */
    public static double roundTo(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static void loadInterstitialAd(Context context){
        Log.e("INSISDE ADMOB " , "signature");
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder.build();

        // A new ad object replaces the previous one in the static field on each call; loadAd only
        // starts the request.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.loadAd(adRequest);




    }

    /**
     * Sets the "checkthat" flag first. It then inserts one record per day, as many as the current
     * month has, starting from today and moving forward. A 30-day month seeded on its tenth day
     * therefore runs into the next month. Each row has a formatted date and three "0" values.
     */
    public static void seedDailyEntries(SharedPreferences.Editor dataEditor, UsageDatabase usageDatabase) {
        dataEditor.putBoolean("checkthat", true).apply();
        Calendar cal = Calendar.getInstance();
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Locale.US keeps the weekday and month abbreviations in English whatever the device
        // locale is.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM", Locale.US);
        for (int day = 0; day < days; day++) {
            usageDatabase.insertRecord(df.format(cal.getTime()), "0", "0", "0");
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Log.e("INSIDE","FIRST INSTERT");
        }
    }
    public static void loadBackupInterstitialAd(Context context){
        Log.e("INSISDE ADMOB 1 " , "signature");
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("YOUR_TEST_DEVICE_ID");
        AdRequest adRequest = builder.build();

        // Same flow as loadInterstitialAd but for the separate backupInterstitialAd field, which
        // the settings screen shows when its main switch is turned on.
        backupInterstitialAd = new InterstitialAd(context);
        backupInterstitialAd.setAdUnitId("YOUR_BACKUP_AD_UNIT_ID");
        backupInterstitialAd.loadAd(adRequest);




    }
    public static InterstitialAd backupInterstitialAd;

    public static boolean isMobileConnected(Context context) {
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CM.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo can return null when the device lacks that network type, so null counts
        // as not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = CM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager CM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unlike the two checks above, this asks about the currently active network of any type.
        NetworkInfo networkInfo = CM.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

}
