/*
 * Holds the names of the SharedPreferences files and keys used across the app, as mutable static
 * fields, plus a check for whether a given service class appears among the running services.
 */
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
    public static String mainPrefsName = "Settingdata_notification";
    public static String switchOnOffKey = "Switchonoff_notification";
    public static String widgetOnOffKey = "Widgetonoff_notification";

    public static String totalDataPrefsName = "TotalData_notification";
    public static String autoRefreshPrefsName = "AutoRefresh_notification";
    public static String autoRefreshKey = "autorefresh_notification";
    public static String notificationPrefsName = "Original_notification";
    public static String notificationKey = "original_notification";
    public static String colorPrefsName = "Color_notification";
    public static String ratePrefsName = "Rate_notification";
    public static String miscPrefsName = "Misc_notification";

    /**
     * Requests up to Integer.MAX_VALUE entries from ActivityManager and compares each service's
     * class name with serviceClass.getName(). It returns true at the first match and false when
     * none match or the list is empty.
     */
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
