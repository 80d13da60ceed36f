/*
 * Runs a floating, draggable window over other apps. It shows the download and upload speeds that
 * UpdateService publishes and, when enabled, the data used. onCreate builds the window parameters,
 * inflates and wires the view, starts the refreshOverlay loop and adds the window. Each refresh
 * rereads the speeds, the show-data flag, the two colours MainActivity stores and the refresh
 * interval, then schedules the next one. Tapping the speed text or the icon opens MainActivity,
 * and dragging the parent layout moves the window.
 */
package com.qualavia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Floating overlay window that shows the current network speed.
 */
public class OverlayService extends Service {
	/**
	 * Shared with the touch listener, which edits x and y in place and passes the same object back
	 * to updateViewLayout.
	 */
	private static WindowManager.LayoutParams layoutParams;
	private LayoutInflater layoutInflater;
	public static RelativeLayout overlayParent;
	private TextView downloadTextClickable;
	private ImageView iconView;
	private TextView downloadSpeedText, uploadSpeedText, dataUsedText, setDataText;
	private GradientDrawable backGroundDrawable;
	private int backGroundColor,refreshIntervalMs;
	/**
	 * Static, like overlayView and overlayParent, so they can be reached without a reference to
	 * the service.
	 */
	public static WindowManager windowManager;
	public static View overlayView;
	private Handler handler;
	private SharedPreferences totalDataPrefs,ratePrefs, colorPrefs;
	private String refreshIntervalText,showDataFlag;
	private int textColor;
	int layoutType;

	@Override
	public void onCreate()
	{
		super.onCreate();

		ratePrefs = getSharedPreferences(PrefKeys.ratePrefsName, MODE_PRIVATE);
		totalDataPrefs = getSharedPreferences(PrefKeys.totalDataPrefsName, MODE_PRIVATE);
		//check platform and implement api to suit overlay
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android O, overlay windows from apps use TYPE_APPLICATION_OVERLAY; older
			// releases use TYPE_PHONE.
			layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY ;
		}else{
			layoutType=  WindowManager.LayoutParams.TYPE_PHONE;
		}

		// Not focusable, so key input stays with the app underneath. Not touch-modal, so touches
		// outside the overlay go to the windows behind it. Watch-outside asks to be told about
		// such outside touches.
		layoutParams = new WindowManager.LayoutParams(
		//set other parameters to use with the view
				     WindowManager.LayoutParams.WRAP_CONTENT,
				     WindowManager.LayoutParams.WRAP_CONTENT,
				     layoutType,
				     WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				     | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				     PixelFormat.TRANSLUCENT);
		colorPrefs = getSharedPreferences(PrefKeys.colorPrefsName, MODE_PRIVATE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		handler = new Handler();
		layoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		overlayView = layoutInflater.inflate(R.layout.service_overlay, null);
		overlayParent=(RelativeLayout) overlayView.findViewById(R.id.relativeLayout_parent_Overlay_widget);
		overlayParent.setLongClickable(true);
		overlayParent.setClickable(true);
		// This id is the same one downloadSpeedText uses, so both fields point at one TextView: it
		// opens the app when clicked and receives the download speed in refreshOverlay.
		downloadTextClickable = (TextView) overlayView.findViewById(R.id.download_text_Overlay_widget);

		iconView = (ImageView) overlayView.findViewById(R.id.imageView_Overlay_widget);
		downloadTextClickable.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent dialogIntent = new Intent(OverlayService.this, MainActivity.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				startActivity(dialogIntent);
			}
		});
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent dialogIntent = new Intent(OverlayService.this, MainActivity.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(dialogIntent);
			}
		});

		downloadSpeedText = (TextView) overlayView.findViewById(R.id.download_text_Overlay_widget);
		uploadSpeedText = (TextView) overlayView.findViewById(R.id.upload_text_Overlay_widget);
		dataUsedText = (TextView) overlayView.findViewById(R.id.dataused_Overlay_widget);
		setDataText = (TextView) overlayView.findViewById(R.id.setdata_Overlay_widget);
		iconView = (ImageView) overlayView.findViewById(R.id.imageView_Overlay_widget);
		//use the handler to update the overlay
		handler.post(refreshOverlay);

		// The refresh posted above runs on the main looper only after onCreate returns, so the
		// view is already attached when its first pass sets text and colours.
		windowManager.addView(overlayView, layoutParams);
		try
		{
			// drag the overlay around the screen
			overlayParent.setOnTouchListener(new View.OnTouchListener() {
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;
				WindowManager.LayoutParams params = layoutParams;

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							break;

						case MotionEvent.ACTION_MOVE:
							// New position = position at touch-down + finger travel in screen
							// pixels. For example, x 100 at touch-down with the finger at raw x
							// 40, then a move to raw x 70, gives x 130.
							params.x = initialX + (int) (event.getRawX() - initialTouchX);
							params.y = initialY + (int) (event.getRawY() - initialTouchY);
							windowManager.updateViewLayout(overlayView, params);
							break;
					}
					// Returning false leaves the event unconsumed, so the layout's own click and
					// long-click handling still receives it.
					return false;
				}
			});
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private Runnable refreshOverlay = new Runnable() {
		@Override
		public void run() {
			try {
				// The static values hold UpdateService's last tick of kilobytes, truncated to an
				// int.
				downloadSpeedText.setText(UpdateService.getDownloadKbps() + "kb/s");
				uploadSpeedText.setText(UpdateService.getUploadKbps() + "kb/s");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only the exact string "true" shows the two data fields; any other value hides them.
			showDataFlag = totalDataPrefs.getString(PrefKeys.totalDataCheckKey, "false");

			if (showDataFlag.equals("true")) {
				dataUsedText.setVisibility(View.VISIBLE);
				setDataText.setVisibility(View.VISIBLE);
				setDataText.setText(UpdateService.dataUsedMb + "Mb");
			} else {
				dataUsedText.setVisibility(View.GONE);
				setDataText.setVisibility(View.GONE);
			}
			backGroundColor = colorPrefs.getInt("color", Color.parseColor("#ffffff"));
			// The cast requires the layout background to be a GradientDrawable; setColor then
			// recolours it in place.
			backGroundDrawable = (GradientDrawable) overlayParent.getBackground();
			backGroundDrawable.setColor(backGroundColor);

			textColor =colorPrefs.getInt("color_text", Color.parseColor("#000000"));
			downloadTextClickable.setTextColor(textColor);
			uploadSpeedText.setTextColor(textColor);
			dataUsedText.setTextColor(textColor);
			setDataText.setTextColor(textColor);
			refreshIntervalText = ratePrefs.getString(PrefKeys.timeIntervalKey, "1000");
			// The interval is stored as milliseconds in a string. The default "1000" gives one
			// refresh per second. A non-numeric value throws here, before the next refresh is
			// scheduled.
			refreshIntervalMs = Integer.parseInt(refreshIntervalText);
			handler.postDelayed(refreshOverlay, refreshIntervalMs);
		}
	};
	@Override
	public void onDestroy() {
		// Removing the pending refresh first keeps it from touching a view that is no longer
		// attached.
		handler.removeCallbacks(refreshOverlay);
		// the settings may have taken the window away already
		if (overlayView.getParent() != null) {
			windowManager.removeView(overlayView);
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}
}
