/*
 * Counts Wi-Fi and mobile traffic once a second and turns it into daily totals, speeds, a
 * notification and a local broadcast. onStartCommand checks that TrafficStats is supported, then
 * posts tickRunnable, which reposts itself every updateIntervalMs. On each tick, when the stored
 * switch is "true", it runs updateWifiUsage or updateMobileUsage for whichever network is
 * connected. Those diff the byte counters against the previous tick, add the kilobyte deltas to
 * the database row for currentDate, and pass the deltas to publishSpeeds. publishSpeeds keeps them
 * in static fields that OverlayService reads. onHandleIntent does nothing; the ticks run on the
 * main thread through mHandler.
 */
package com.qualavia;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateService extends IntentService{

  /**
   * Set back to 1000 on every tick, so each delta is about one second of traffic in kilobytes.
   */
  public static long updateIntervalMs;
  public static int tickCount;
  /**
   * Written by publishSpeeds as the truncated kilobyte deltas of the latest tick and read through
   * the static getters.
   */
  public static int mDownloadKbps,mUploadKbps;
  /**
   * A two-decimal string such as "5.00". On Wi-Fi it holds non-mobile received MiB; on mobile it
   * holds mobile sent plus received MiB.
   */
  public static String dataUsedMb;

  private SharedPreferences settingsPrefs;
  private String dataEnabled,notificationEnabled,autoRefreshEnabled;
  private long mobileRxBytes;

	public long elapsedMs;
	public long mobileElapsedMs;
	private double mobileTotalKb = 0,wifiTotalKb = 0,mobileTxDeltaKb = 0;
	private double mobileRxDeltaKb = 0;
	private double totalRxDeltaKb = 0;
	private double grandTotalKb;
  private double totalTxDeltaKb = 0;
  private double prevTotalTx = 0;
  /**
   * Counters from the previous tick. 0 means no reading yet, so the first tick of each path yields
   * no new delta.
   */
  private double prevMobileRx = 0, prevMobileTx = 0;
  private long mobileTxBytes;
  private long totalTxBytes;
  private UsageDatabase usageDb;
  private String currentDate;
	private List<String> dateList;
  private SharedPreferences  dataPrefs;
  private NotificationManager notifyMgr;
  private NotificationManager notifyMgr2;
  
	private SharedPreferences notifyPrefs,autoRefreshPrefs;
  private SharedPreferences.Editor edit;private long rxBytesStart = 0;   
  long nowMs;  
  private long txBytesStart = 0; private double savedWifiKb;
  private double savedMobileKb;
  private Handler mHandler = new Handler();
  private double prevTotalRx = 0;
  private String mobileTotalText;
  private long lastTotalUpdateMs = System.currentTimeMillis();
  private long lastMobileUpdateMs = System.currentTimeMillis();
  private long totalRxBytes;
  private float totalMb;
  private float mobileTotalMb;
    public UpdateService() {
        super("UpdateService");
    }

    private Runnable tickRunnable = new Runnable() {
      
      @Override
	public void run() {
        // The elapsed fields start each tick at the interval; the update methods then overwrite
        // them with measured time.
        updateIntervalMs=1000;
        elapsedMs=updateIntervalMs;
        mobileElapsedMs = updateIntervalMs;
        dataEnabled=settingsPrefs.getString(PrefKeys.switchOnOffKey, "false");
        if (NetworkUtils.isWifiConnected(UpdateService.this)
			&& dataEnabled.equals("true"))
		{
        	updateWifiUsage();
        }
        if (NetworkUtils.isMobileConnected(UpdateService.this)
    			&& dataEnabled.equals("true")) {
        	updateMobileUsage();
        }
        tickCount++;
        settingsPrefs=getSharedPreferences(PrefKeys.mainPrefsName,MODE_PRIVATE);
        String returnVal;
        // "YES" under resetdatapref triggers one saveDailyUsage call. The flag is then written
        // back as "NO", so the reset happens once per request.
        if(settingsPrefs.getString("resetdatapref", "NO").equalsIgnoreCase("YES"))
		{
			saveDailyUsage();
			settingsPrefs.edit().putString("resetdatapref", "NO").commit();
			
			returnVal="DODO";
		}
		else
		{
			returnVal="TODO";
		}
        Log.e("NOTHING",returnVal);
        // Reposts itself; onDestroy removes the pending post, which ends the loop.
        mHandler.postDelayed(tickRunnable, updateIntervalMs);
      }
    };

	private void saveDailyUsage()
	{
		// The boolean "checkthat" in the "Data" preferences decides whether the last stored date
		// is compared with today first.
		if (dataPrefs.getBoolean("checkthat", false))
		{
			Log.e("INSIDE", "INSERTDB()");
			dateList=usageDb.getAllDates();
			// This is the index of the last date, so > 0 needs at least two stored dates. With
			// zero or one date the comparison is skipped and seeding runs.
			int listSize=(dateList.size()-1);
			Log.e("INSIDE db sizE",""+listSize);
			if(listSize>0)
			{
				String lastAddedDate = dateList.get(listSize);
				// Pattern "EEE, dd MMM" with Locale.US gives English weekday and month names, and
				// the equals below compares that text with the stored date.
				SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM", Locale.US);
				currentDate = formater.format(new Date());
				Log.e("Current date",""+currentDate);
				Log.e("lastDate date",""+
						lastAddedDate);
				// When today is already the last date, all rows are deleted and then seeded again.
				// When it differs, the method returns without seeding.
				if(currentDate.equals(lastAddedDate))
				{
					usageDb.deleteAll(this);
				}
				else
				{
					return;
				}
			}
			else
			{
				Log.e("INSIDE","INSERTDB() size else");
			}
		}		
		else
		{
			Log.e("INSIDE","INSERTDB() else");
		}
		
		
		// Reached when no comparison was made or after deleteAll. It receives the editor taken
		// from the "Data" preferences in onCreate.
		NetworkUtils.seedDailyEntries(edit,usageDb);
	}
    
	
	private void publishSpeeds(double uploadDeltaKb,double downloadDeltaKb,String dataUsedMb)
  {
    // The cast truncates, so 12.9 KB becomes 12.
    mDownloadKbps =(int) downloadDeltaKb;
    mUploadKbps = (int) uploadDeltaKb;
    UpdateService.dataUsedMb=dataUsedMb;
    autoRefreshEnabled=autoRefreshPrefs.getString(PrefKeys.autoRefreshKey,"false");
	// The broadcast goes out only when the auto-refresh value is not "false". A failure while
	// sending is printed and does not skip the notification step.
	if(autoRefreshEnabled.equals("false"))
	{
		Log.e("Auto refresh false","");
	}
	else
	{
			
	try
	{
		sendDataBroadcast();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
	}
	//Check if Notification Enabled
    notificationEnabled=notifyPrefs.getString(PrefKeys.notificationKey, "false");
    // "false" cancels every notification this app has posted, including speed notification id 1.
    if(notificationEnabled.equals("false"))
       {
    	notifyMgr.cancelAll();
    	
       }
    else
       {
    	showSpeedNotification(UpdateService.dataUsedMb, mDownloadKbps, mUploadKbps);
       }
  }

  	private void updateWifiUsage() {
  		totalRxBytes = TrafficStats.getTotalRxBytes();
  		totalTxBytes = TrafficStats.getTotalTxBytes();
  		mobileRxBytes = TrafficStats.getMobileRxBytes();
  		
  		// Counts received bytes only: total minus mobile. For example, 7,340,032 − 2,097,152 =
  		// 5,242,880 bytes, which gives "5.00".
  		totalMb=((float) (totalRxBytes - mobileRxBytes) / 1048576);
  		String dataUsedInMb=String.format("%.2f",totalMb);
  		// currentDate, the database row key used below, is assigned inside saveDailyUsage.
  		saveDailyUsage();
  		if (prevTotalRx > 0)
  		{
  			// For example, a previous reading of 1,048,576 and a current one of 1,069,056 give
  			// 20.0 KB.
  			totalRxDeltaKb = (totalRxBytes - prevTotalRx) / 1024.0;
  		} 
  		
  		if (prevTotalTx > 0)
  		{
  			totalTxDeltaKb = (totalTxBytes - prevTotalTx) / 1024.0;
  		} 
  		
  		//-------UPDATE DATABASE-----------//
  		dataEnabled=settingsPrefs.getString(PrefKeys.switchOnOffKey,null);

		if(dataEnabled.equalsIgnoreCase("true"))
		{
        savedWifiKb= usageDb.getWifiByDate(currentDate);
  		savedMobileKb= usageDb.getMobileByDate(currentDate);
        // The Wi-Fi value grows by the rx + tx delta, while the mobile value is written back
        // unchanged. All three values are stored as strings.
        wifiTotalKb=savedWifiKb+totalRxDeltaKb+totalTxDeltaKb;
        mobileTotalKb=savedMobileKb;
        grandTotalKb=wifiTotalKb+mobileTotalKb;
        usageDb.updateRecord(currentDate, mobileTotalKb+"", wifiTotalKb+"", grandTotalKb+"");
        // tx fills the upload slot and rx the download slot of publishSpeeds.
        publishSpeeds( totalTxDeltaKb, totalRxDeltaKb,dataUsedInMb);
		}
  		long currentTimeMs = System.currentTimeMillis();
  		// Milliseconds since the previous call. If no time has passed, the value falls back to the
  		// interval.
  		elapsedMs = currentTimeMs - lastTotalUpdateMs;
  		
  		if (elapsedMs == 0l)
  		{
  		  elapsedMs = updateIntervalMs;
  		} 
  		lastTotalUpdateMs = currentTimeMs;
  		
  		// These readings become the baseline for the next tick's deltas.
  		prevTotalRx = totalRxBytes;
  		prevTotalTx = totalTxBytes;
  	}
    
    
    public void updateMobileUsage() {
    	  mobileTxBytes = TrafficStats.getMobileTxBytes();
		  mobileRxBytes = TrafficStats.getMobileRxBytes();
		  
		  // Mobile sent plus received bytes, as float MiB.
		  mobileTotalMb=(mobileRxBytes+mobileTxBytes)/1048576f;
		  mobileTotalText=String.format("%.2f",mobileTotalMb);
			
			saveDailyUsage();
			if (prevMobileRx > 0)
		  	{
		  		mobileRxDeltaKb = (mobileRxBytes - prevMobileRx) / 1024.0;
		  	} 
		  	
		  	if (prevMobileTx > 0)
		  	{
		  		mobileTxDeltaKb = (mobileTxBytes - prevMobileTx) / 1024.0;
		  	} 
		  	
		  	//-------UPDATE DATABASE-----------//
		  	dataEnabled=settingsPrefs.getString(PrefKeys.switchOnOffKey,"false");
		  	
			  if(dataEnabled.equals("true"))
			  {
		  	savedWifiKb= usageDb.getWifiByDate(currentDate);
			savedMobileKb= usageDb.getMobileByDate(currentDate);
	        wifiTotalKb=savedWifiKb;
	        // Mirror of the Wi-Fi path: the mobile value grows by the mobile deltas and the Wi-Fi
	        // value is kept.
	        mobileTotalKb=savedMobileKb+mobileRxDeltaKb+ mobileTxDeltaKb;
	        grandTotalKb=wifiTotalKb+mobileTotalKb;
	       
	        usageDb.updateRecord(currentDate, mobileTotalKb+"", wifiTotalKb+"", grandTotalKb+"");

			  publishSpeeds(mobileTxDeltaKb,mobileRxDeltaKb, mobileTotalText);
			  }
			  
			  nowMs = System.currentTimeMillis();
			  mobileElapsedMs = nowMs - lastMobileUpdateMs;
			  
			  if (mobileElapsedMs == 0l) {
			    mobileElapsedMs = updateIntervalMs;
			  
			  } 
			  lastMobileUpdateMs = nowMs;
			  
			  prevMobileRx = mobileRxBytes;
			  prevMobileTx = mobileTxBytes;
			  // the Wi-Fi deltas start from here, so mobile traffic is not counted as Wi-Fi
			  prevTotalRx = TrafficStats.getTotalRxBytes();
			  prevTotalTx = TrafficStats.getTotalTxBytes();
    }
	@Override
	protected void onHandleIntent(Intent intent) {
			
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		notifyMgr2=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		notifyPrefs=getSharedPreferences(PrefKeys.notificationPrefsName, MODE_PRIVATE);
		
		dataPrefs=getSharedPreferences("Data", MODE_PRIVATE);
		edit=dataPrefs.edit();
		usageDb = new UsageDatabase(UpdateService.this);
		
		settingsPrefs=getSharedPreferences(PrefKeys.mainPrefsName,MODE_PRIVATE);
		notifyMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		 autoRefreshPrefs=getSharedPreferences(PrefKeys.autoRefreshPrefsName,MODE_PRIVATE);
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Drops the pending tick, so no further counting or publishing happens.
		mHandler.removeCallbacks(tickRunnable);
		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
  	public int onStartCommand(Intent intent, int flags, int startId) {
  		// These starting readings are only used to check that the counters are supported.
  		rxBytesStart = TrafficStats.getTotalRxBytes();
  		txBytesStart = TrafficStats.getTotalTxBytes();
  		
  		// TrafficStats.UNSUPPORTED means the device has no counters. In that case the tick loop is
  		// never started.
  		if (rxBytesStart == TrafficStats.UNSUPPORTED || txBytesStart == TrafficStats.UNSUPPORTED)
  		{
  		// a service has no window for a dialog, so the alert is a toast
  		Toast.makeText(this, getApplication().getString(R.string.didntsupport), Toast.LENGTH_LONG).show();
		} else 
  		{
  			mHandler.post(tickRunnable);
  	    } 
  		// We want this service to continue running until it is explicitly
  		// stopped, so return sticky.
  	  return START_STICKY;
  	}


	 /**
	   * Shows the current speeds and the data used in a custom notification.
	   */
    public void showSpeedNotification(String dataUsedMb, int downloadKbps, int uploadKbps)
	{
	   NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
			   this);
           // The second argument is the icon level, so a level-list drawable can vary with the
           // download speed.
           mBuilder.setSmallIcon(R.drawable.notification_betweenxml, downloadKbps);
           RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification);
	          mBuilder.setOngoing(true);
          remoteView.setTextViewText(R.id.textView2_notification_show, uploadKbps+"kb/sec");
          remoteView.setTextViewText(R.id.textView1_notification_show, downloadKbps+"kb/sec");    
          remoteView.setTextViewText(R.id.textView3_notification_show, dataUsedMb+"Mb");
          remoteView.setImageViewResource(R.id.imageView1_notification_show, R.drawable.downloadd);
          remoteView.setImageViewResource(R.id.imageView2_notification_show, R.drawable.uploadd);
	     mBuilder.setContent(remoteView);
		// Tapping the notification opens MainActivity.
		PendingIntent notificationFire = PendingIntent.getActivity(this, 0, new Intent(this,MainActivity.class), 0);
		mBuilder.setContentIntent(notificationFire);
  	   // A fixed id of 1 makes each call replace the previous notification instead of adding
  	   // another.
  	   notifyMgr2.notify(1, mBuilder.build());
	}
   public void sendDataBroadcast()
   {
	  // Carries only the action and no extras, and is delivered within this process only.
	  Intent dataIntent = new Intent("com.intent.PassedData");
	  		LocalBroadcastManager.getInstance(this).sendBroadcast(dataIntent);
   }
   
   public static int getDownloadKbps(){
	   return mDownloadKbps;
   }
   
   public static int getUploadKbps(){
	   return mUploadKbps;
   }

}
