/*
 * Lists, per installed app, the bytes it has sent plus received, rounded down to whole megabytes.
 * Creating the view starts LoadAppUsageTask. Its onPreExecute shows a progress dialog and sets
 * isLoading. Its doInBackground then runs loadAppUsage off the main thread, which reads the uid
 * names under /proc/uid_stat. Its onPostExecute gives the resulting {uid, MB} pairs to
 * AppUsageAdapter and shows the empty-state text only when no app qualified. onStop cancels the
 * task and closes the dialog.
 */
package com.qualavia;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppUsageFragment extends Fragment
{
	private PackageManager packageManager;
	private final File procUidDir = new File("/proc/uid_stat/");
	/**
	 * Listed once, when the fragment object is constructed, not on each load. It is null when the
	 * directory cannot be listed, and loadAppUsage checks for that.
	 */
	private final String[] uids = procUidDir.list();
	/**
	 * Each entry is {uid, whole megabytes}. loadAppUsage replaces the list instead of clearing it,
	 * so an adapter built earlier keeps the previous list.
	 */
	private List<long[]> appUsageList = new ArrayList<long[]>();
	private LoadAppUsageTask loadTask;
	private ProgressDialog loadingDialog;
	private AppUsageAdapter adapter;
	boolean isLoading;
	private ListView appList;

	// collects {uid, megabytes} for every app uid that has used data
	private void loadAppUsage()
	{
		appUsageList = new ArrayList<long[]>();

		if (uids != null)
		{
			for (final String uidS : uids)
			{
				// Directory entries are expected to be numeric uids. Integer.parseInt throws on
				// any other name.
				final int uid = Integer.parseInt(uidS);

				if ((uid >= 0 && uid < 2000) || uid >= 10000)
				{
					String name = packageManager.getNameForUid(uid);
					ApplicationInfo app = null;

					try
					{
						 app = packageManager.getApplicationInfo(name, 0);

					}
					catch (Exception e)  {}
					
					// "0" marks that no application label was found, and such uids are skipped
					// below.
					String nameApp="0";
					if(app!=null)
					{
					   nameApp=(String) packageManager.getApplicationLabel(app);
					}

					if (!nameApp.equals("0"))
					{
						long tx = TrafficStats.getUidTxBytes(uid);
						long rx = TrafficStats.getUidRxBytes(uid);
						// Integer division rounds down to whole MiB. For example, 3,000,000 bytes
						// gives 2, while 500,000 bytes gives 0 and is dropped by the next check.
						long total = (tx + rx) / 1048576;

						if (total > 0)
						{
							long[] item = new long[2];
							item[0] = uid;
							item[1] = total;
							appUsageList.add(item);
						}
					}
				}
			}
		}
	}

	@Override
	public void onStop()
	{
		loadTask.cancel(true);
		isLoading = false;
		// a cancelled load never reaches onPostExecute, which closes the dialog
		loadingDialog.dismiss();
		super.onStop();
	}

	private TextView emptyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.app_usage,
				container, false);

		
		appList = (ListView) rootView.findViewById(R.id.listv_appsusage);
		emptyText = (TextView) rootView.findViewById(R.id.information_appsusage);

		packageManager = getActivity().getPackageManager();

		loadTask = new LoadAppUsageTask();
		loadTask.execute();
		return rootView;
	}
		@Override
		public void onHiddenChanged(boolean isHidden) {
			super.onHiddenChanged(isHidden);
			if(isHidden)
			{
			  MainActivity.fab.setVisibility(View.GONE);	
			}
		}
		public class LoadAppUsageTask extends AsyncTask<Void, Void, Void>
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				// isLoading is set by onPreExecute before this runs, and onStop clears it.
				if(isLoading)
				{
				loadAppUsage();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				loadingDialog.dismiss();
				adapter = new AppUsageAdapter(getActivity(),
						appUsageList);
				appList.setAdapter(adapter);
				if(appUsageList.size()>0)
				{
					emptyText.setVisibility(View.GONE);
				}
				else
				{
					emptyText.setVisibility(View.VISIBLE);
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute()
			{
				loadingDialog = new ProgressDialog(getActivity());
				loadingDialog.setMessage(getActivity().getString(R.string.wait));
				loadingDialog.setCancelable(true);
				loadingDialog.show();
				isLoading = true;
				super.onPreExecute();
			}

		}
}
