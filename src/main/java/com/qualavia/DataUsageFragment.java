/*
 * Shows monthly usage rows from UsageDatabase in a ListView, starting UpdateService first if it is
 * not among the running services. onCreateView fills the list only when the stored switch value is
 * not "false" and the network is connected; otherwise it shows a toast. While resumed, a local
 * receiver for "com.intent.PassedData" reloads all four columns, rebuilds the adapter and keeps
 * the scroll position. The list, DAO and adapter are static fields shared by every instance.
 */
package com.qualavia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

public class DataUsageFragment extends android.support.v4.app.Fragment {

    /**
     * Static so the receiver and any instance reach the same list; the receiver checks it for null
     * before touching it.
     */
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
            // Broadcasts arriving after onDestroyView cleared the list are ignored.
            if (usageListView == null) return;
            // setAdapter returns the list to its top, so the first visible row is remembered and
            // restored afterwards. Example: if row 5 was at the top, setSelection(5) brings it
            // back.
            int oldPosition = usageListView.getFirstVisiblePosition();
         try {
             switchState = preferences.getString(PrefKeys.switchOnOffKey, null);
             dates = monthlyDataDao.getAllDates();
             mobileUsageList = monthlyDataDao.getAllMobiles();
             wifiUsageList = monthlyDataDao.getAllWifis();
             totalUsageList = monthlyDataDao.getAllTotals();

             // Each broadcast builds a fresh adapter over newly read lists instead of changing the
             // old adapter's lists.
             usageAdapter = new UsageListAdapter(getActivity(), dates, mobileUsageList, wifiUsageList, totalUsageList);
             usageListView.setAdapter(usageAdapter);

         }catch (Exception e)
            {
                e.printStackTrace();
            }
            usageAdapter.notifyDataSetChanged();
            usageListView.invalidateViews();
            usageListView.setSelection(oldPosition);
        }
    };

    public DataUsageFragment() {

    }


    @Override
    public void onPause() {
        // Unregistering here pairs with registering in onResume, so updates only reach a fragment
        // between those two callbacks.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataReceiver, new IntentFilter("com.intent.PassedData"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.usage_monthly, container, false);
        // Checks the running services so that UpdateService is only started when it is not already
        // listed.
        serviceRunning = PrefKeys.isServiceRunning(getActivity(), UpdateService.class);

        if (!serviceRunning) {
            Intent intent = new Intent(getActivity(), UpdateService.class);
            getActivity().startService(intent);
        }

        monthlyDataDao = new UsageDatabase(getActivity());
        usageListView = (ListView) view.findViewById(R.id.list_v);
        preferences = getActivity().getSharedPreferences(PrefKeys.mainPrefsName, Context.MODE_PRIVATE);

        try {
            // A missing preference defaults to "false", which is treated as switched off and shows
            // the EnableInternet toast.
            switchState = preferences.getString(PrefKeys.switchOnOffKey, "false");
            if (switchState.equals("false")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.EnableInternet), Toast.LENGTH_LONG).show();

            } else {
                if (!NetworkUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.Nointernet), Toast.LENGTH_LONG).show();
                } else {
                    // The four lists come from separate full-table reads, and the adapter pairs
                    // them by index.
                    dates = monthlyDataDao.getAllDates();
                    mobileUsage = monthlyDataDao.getAllMobiles();
                    wifiUsage = monthlyDataDao.getAllWifis();
                    totalUsage = monthlyDataDao.getAllTotals();

                    usageAdapter = new UsageListAdapter(getActivity(), dates, mobileUsage, wifiUsage, totalUsage);
                    usageListView.setAdapter(usageAdapter);
                    return view;
                }
            }
        } catch (Exception e) {

        }
        return view;

    }


    @Override
    public void onDestroyView() {
        // let go of this view's list, adapter and database, which hold the activity
        if (usageListView == getView().findViewById(R.id.list_v)) {
            usageListView = null;
            usageAdapter = null;
            monthlyDataDao = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The shared floating button in MainActivity is shown again whenever this fragment is
        // hidden.
        if (hidden) {
            MainActivity.fab.setVisibility(View.VISIBLE);
        }
    }
}
