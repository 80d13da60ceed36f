package com.qualavia;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class PrefKeys {

    public static  String autoHeaderKey = "autoheader_notification";
    public static  String autoDataKey = "autodata_notification";
    public static String totalDataCheckKey = "total_data_check";
    public static String hideNotificationKey = "hide_notification";
    public static String checkedDataKey = "checkedData_notification";
    public static String timeHeaderKey = "teimeheader_notification";
    public static String timeIntervalKey = "timeinter_notification";
    public static String idleSwitchKey = "idle_switch1";
    public static String settingDataKey = "Settingdata_notification";
    public static String switchOnOffKey = "Switchonoff_notification";
    public static String widgetOnOffKey = "Widgetonoff_notification";

    // main switch: one file and one key for its writer and all its readers
    public static String mainPrefsName = settingDataKey;
    public static String SETTINGS_ENABLED_PREF = settingDataKey;
    public static String mainKey = switchOnOffKey;
    public static String ENABLE_INTERNET = switchOnOffKey;
    // the overlay state "Markset" is read from the main switch's file
    public static String overlayPrefsName = settingDataKey;
    public static String totalDataPrefsName = "TotalData_notification";
    public static String SHOW_DATA_PREF = totalDataPrefsName;
    public static String totalDataKey = totalDataCheckKey;
    public static String SHOW_DATA = totalDataCheckKey;
    public static String autoRefreshPrefsName = "AutoRefresh_notification";
    public static String AUTO_REFRESH_PREF = autoRefreshPrefsName;
    public static String autoRefreshKey = "autorefresh_notification";
    public static String AUTO_REFRESH_ENABLED = autoRefreshKey;
    public static String originalPrefsName = "Original_notification";
    public static String NOTIFICATION_PREF = originalPrefsName;
    public static String originalKey = "original_notification";
    public static String NOTIFICATION_ENABLED = originalKey;
    public static String SETTINGS_COLOR_PREF = "Color_notification";
    public static String RATE_PREF = "Rate_notification";
    public static String RATE_STRING = timeIntervalKey;
    public static String miscPrefsName = "Misc_notification";

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
    for (int i = 0; i < runningServices.size(); i++) {
        if (runningServices.get(i).service.getClassName().equals(serviceClass.getName())) {
            return true;
        }
    }
    return false;
}
}
