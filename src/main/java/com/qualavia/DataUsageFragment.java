package com.qualavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class DataUsageFragment extends android.support.v4.app.g {

    public static ListView usageListView;
    public static UsageDatabase monthlyDataDao;
    public static UsageListAdapter usageAdapter;
    public static List<String> dates;
    public static List<Double> mobileUsage;
    public static List<Double> wifiUsage;
    public static List<Double> totalUsage;
    public static List<Double> mobileUsageList;
    public static List<Double> wifiUsageList;
    public static List<Double> totalUsageList;
    public boolean serviceRunning;
    public SharedPreferences preferences;
    public String switchState;
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int oldPostition = usageListView.getFirstVisiblePosition();
         try {
             switchState = preferences.getString(PrefKeys.switchOnOffKey, null);
             dates = monthlyDataDao.getAllDates();
             mobileUsageList = monthlyDataDao.getAllMobiles();
             wifiUsageList = monthlyDataDao.getAllWifis();
             totalUsageList = monthlyDataDao.getAllTotals();

             usageAdapter = new UsageListAdapter(d(), dates, mobileUsageList, wifiUsageList, totalUsageList);
             usageListView.setAdapter(usageAdapter);

         }catch (Exception e)
            {
                e.printStackTrace();
            }
            usageAdapter.notifyDataSetChanged();
            usageListView.invalidateViews();
            usageListView.setSelection(oldPostition);
        }
    };

    public DataUsageFragment() {

    }


    @Override
    public void N() {
        a.b.g.a.c.a(d()).a(dataReceiver);
        super.N();
    }

    @Override
    public void O() {
        try {
            a.b.g.a.c.a(d()).a(dataReceiver, new IntentFilter("com.intent.PassedData"));
            super.O();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.O();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_monthly, container, false);
        serviceRunning = PrefKeys.isServiceRunning(d(), UpdateService.class);

        if (!serviceRunning) {
            Intent intent = new Intent(d(), UpdateService.class);
            d().startService(intent);
        }

        monthlyDataDao = new UsageDatabase(d());
        usageListView = (ListView) view.findViewById(R.id.list_v);
        preferences = d().getSharedPreferences(PrefKeys.settingDataKey, Context.MODE_PRIVATE);

        try {
            switchState = preferences.getString(PrefKeys.switchOnOffKey, null);
            if (switchState.equals("false")) {
                Toast.makeText(d(), d().getString(R.string.EnableInternet), Toast.LENGTH_LONG).show();

            } else {
                if (!NetworkUtils.isNetworkConnected(d())) {
                    Toast.makeText(d(), d().getString(R.string.Nointernet), Toast.LENGTH_LONG).show();
                } else {
                    dates = monthlyDataDao.getAllDates();
                    mobileUsage = monthlyDataDao.getAllMobiles();
                    wifiUsage = monthlyDataDao.getAllWifis();
                    totalUsage = monthlyDataDao.getAllTotals();

                    usageAdapter = new UsageListAdapter(d(), dates, mobileUsage, wifiUsage, totalUsage);
                    usageListView.setAdapter(usageAdapter);
                    return view;
                }
            }
        } catch (Exception e) {

        }
        return view;

    }


    @Override
    public void g(boolean hidden) {
        super.g(hidden);
        if (hidden) {
            MainActivity.fab.setVisibility(View.VISIBLE);
        }
    }
}
