/*
 * Hosts a navigation engine that runs in native code behind Native, and feeds it Android input,
 * GPS data and lifecycle events. onCreate builds the drawing view and its bitmap, then starts an
 * audio thread and the navi thread (BrideraThread), whose looper-bound BrideraEventHandler runs
 * engine work one message at a time. onResume asks that thread to run EntryNaviApp, which on
 * success starts three Timers whose tasks only post tick messages to it. Touches, GPS fixes,
 * rotations and posted key codes use the same handler, while dialogs, backlight changes and
 * activation results go back to the UI thread through BrideraUIRefreshHandler. The static
 * NextDialog flag lets only one blocking dialog show at a time.
 */
package com.bridera.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.bridera.download.ResourceManager;
import com.bridera.jni.Native;
import com.bridera.nav.R;
import com.bridera.utility.DeviceUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Serves as its own LocationListener and GpsStatus.Listener for the platform GPS provider, and as
 * the callback target handed to the two Bridera location managers in onCreate.
 */
public class bridera extends Activity implements LocationListener, GpsStatus.Listener, 
								 BrideraLocationManager.LocationCallBack,BrideraDefaultLocationManager.DefaultLocationCallBack {
	private static final String TAG = "BRIDERA";
	public static final int NOTIFICATION_ID = 1;
	/**
	 * CheckGpsState returns one of these two values depending on whether the GPS provider is
	 * enabled.
	 */
	private static final int GPS_OFF = 0;
	private static final int GPS_ON = 1;
    /**
     * Level value that SetLightLevel maps to the full system brightness, one step above the
     * fractional levels 0 to 4.
     */
    private static final int SCREEN_ON = 5;
    
    /**
     * Status bar heights in pixels for each density bucket, taken off the screen height by
     * GetStatusBarHeight; any other density uses the high value.
     */
    private static final int HIGH_DPI_STATUS_BAR_HEIGHT= 38;
    private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
    private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
    
	/**
	 * Static and null until BrideraThread.run assigns it, so onResume and the timer tasks test it
	 * before posting.
	 */
	public static Handler BrideraEventHandler;
	static NotificationManager mNotificationManager;
	
	/**
	 * These codes are the what values handled by BrideraEventHandler, and the keydown, keyup,
	 * long-press and other values are also the event kinds passed to BrideraDispatchKeyEvent. A
	 * what value with no case falls to the default branch as a key code, so codes sent through
	 * PostEventToNavi must avoid 4 to 8 and 10 to 12.
	 */
	private static final int MESSAGE_ID_BEGIN = 0;
    private static final int MESSAGE_ID_KEYDOWN_EVENT = 1;
    private static final int MESSAGE_ID_KEYUP_EVENT = 2;
    private static final int MESSAGE_ID_LONG_PRESS_EVENT = 3;
    private static final int MESSAGE_ID_TOUCH_EVENT = 4;
    private static final int MESSAGE_ID_REFRESH_TIMER_EVENT = 5;
    private static final int MESSAGE_ID_VOICE_TIMER_EVENT = 6;
    private static final int MESSAGE_ID_TIMER_TIMER_EVENT = 7;
    private static final int MESSAGE_ID_ROTATE_EVENT = 8;
    private static final int MESSAGE_ID_OTHER_EVENT = 9;
    private static final int MESSAGE_ID_UPDATE_GPS_STATUS = 10;
    private static final int MESSAGE_ID_UPDATE_GPS_LOCATION = 11;
    private static final int MESSAGE_ID_REENTRYNAVI = 12;
    private static final int MESSAGE_ID_END = 13;
    
    /**
     * What values for BrideraUIRefreshHandler, whose handleMessage runs on the UI thread.
     */
    private static final int UIMESSAGE_ID_BEGIN = 0;
    private static final int UIMESSAGE_ID_CHANGE_BACKLIGHT = 1;
    private static final int UIMESSAGE_ID_CREATE_DIALOG = 2;
    private static final int UIMESSAGE_ID_REENTRYNAVI = 3;
    private static final int UIMESSAGE_ID_NETWORKCONFAILD = 4;
    private static final int UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT = 5;
    private static final int UIMESSAGE_ID_ACTIVATE_RESULT_FAILED = 6;
    private static final int UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR = 7;
    private static final int UIMESSAGE_ID_END = 8;
    
    private static final int BUTTON_OKCANCEL = 0;
    private static final int BUTTON_OK = 1;
    
    /**
     * Written by SetBackLight on any thread and read on the UI thread when
     * UIMESSAGE_ID_CHANGE_BACKLIGHT is handled; the start value 3 selects 60 percent of system
     * brightness.
     */
    public static int LIGHTLEVEL = 3;
    private AudioManager m_AudioManager;
    /**
     * Sticky battery intent returned by registerReceiver; onDestroy checks it before unregistering
     * and then clears it.
     */
    private Intent m_IntentBatteryRecever;

    private BatBroadcastReceiver m_BatteryInfoReceiver;
    private BrideraView m_View; 
    private BrideraLicence m_Licence;
    private BrideraUIRefreshHandler m_BrideraUIRefreshHandler;
    private BrideraThread m_BrideraThread;
    private BrideraAudioThread m_AudioThread;
    private BrideraHttpThread m_HttpThread;
    private BrideraLocationManager m_Location;
    private BrideraDefaultLocationManager m_DefaultLocation;
    /**
     * Set only by a successful EntryNaviApp; while it stays false, each onResume tries engine
     * start-up again.
     */
    private boolean m_bInitial = false;
    public String postresult = null;
    
    //add for screen fix
    private int m_iRotateValue = -1;
    /**
     * Requested orientation captured in onCreate, restored when EnableDynamicRotate is given a
     * nonzero value.
     */
    private int m_iDefaultOrientation = -1;
    /**
     * Keeps EntryNaviApp from starting more than one validity-check thread during the life of this
     * activity.
     */
    private boolean m_bAlreadyCheck = false;
    
    //add for resource string
    private ResourceManager resource = null;
    
    //add for AlertDialog of the SDK
    public String DialogTitle = null;
    public String DialogContent = null;
    public int DialogType = -1;
    
    /**
     * Gate shared by the dialog methods: a blocking dialog sets it false when shown and its OK
     * button sets it true again, and gated dialogs are skipped while it is false.
     */
    private static boolean NextDialog = true;
    
    /**
     * Set as a side effect of GetStatusBarHeight and subtracted from touch Y in onTouchEvent.
     */
    private static int StatusBarHeight = 0;
    
    private ZoomState mState;
    private Timer NaviRefereshTimer;
    private Timer NaviVoiceTimer;
    private Timer NaviTimerTimer;
    private float mX, mY;
    
    /**
     * Engine time of the last pinch move, read from BrideraGetCurTime; onTouchEvent ignores
     * single-finger touches until 500 units have passed.
     */
    private long mGapTime;
    /**
     * mGap is the finger distance at the last zoom step or pointer-down, and mDGap the relative
     * change from it on the latest move.
     */
    private float mGap, mDGap;
    
    /**
     * Static copy of the last single-finger touch passed on to the navi thread, with Y already
     * shifted by StatusBarHeight.
     */
    public static int MotionEventType = 0;
    public static int MotionEventX = 0;
    public static int MotionEventY = 0;
    
    /**
     * Reused by onCreate and changeScreenOrientation to read the current display size and density.
     */
    private DisplayMetrics dm = new DisplayMetrics();
    /**
     * When true, onDestroy skips System.exit so the map checking activity started from
     * OpenMapfailed keeps running.
     */
    boolean mEntryIntoMapDownloader = false;
    
    private ProgressDialog progress;
    private Notification mNotification;
    
    /******************* GPS-Added-Vars-Defination-Begin *******************/
    private LocationManager mLocationManager;
    private GpsStatus mStatus;
    private LocationProvider mProvider;
    boolean mStarted;
    private boolean mNavigating;

    private Location mLastLocation;

    //================================================
    // GPS Vars
    //================================================
    private int mSvCount;
    // allocated once, on the first satellite status update
    private int mPrns[];
    private float mSnrs[];
    private float mSvElevations[];
    private float mSvAzimuths[];
    private int mUsedPrns[];
    /**
     * Bit masks where satellite PRN p sets bit p-1; PRN 3 sets bit 2, value 4.
     */
    private int mEphemerisMask;
    private int mAlmanacMask;
    private int mUsedInFixMask;
    /**
     * Count of satellites used in the fix, also the next index for mUsedPrns and the GSA callback.
     */
    private int UsedSatelliteCount;
    /**
     * Hand-off fields: listener callbacks store the latest object here and post a message, and the
     * navi thread reads the field when it handles that message.
     */
    private GpsStatus NavigatorGpsStatus;
    private Location NavigatorLoacation;
    
    private GpsStatus.NmeaListener GpsDataListener;
    private gpslocationListener locationListener;      
    /******************* GPS-Added-Vars-Defination-End *******************/
    
    
    @Override
	public void onLocation(int flag, double lat, double lon, double accuracy) {
		// The call takes longitude before latitude here, and the accuracy is truncated to whole
		// units, so 12.9 is passed as 12.
		Native.BrideraSetXYFromALocation(flag, lon, lat, (int)accuracy);
	}

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("bridera", "bridera onCreate");
        super.onCreate(savedInstanceState);
        // Runs before any other Native call in this activity.
        Native.InitJavaVMEnv(this);
        
        resource = ResourceManager.getInstance();
        m_Licence = new BrideraLicence(this);

        m_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Both values are read before the window or configuration changes, so they reflect the
        // state at launch.
        m_iDefaultOrientation = getRequestedOrientation();
        m_iRotateValue = getResources().getConfiguration().orientation;
        
        //add to keep screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        IntentFilter BatteryFilter = new IntentFilter();
        BatteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        m_BatteryInfoReceiver = new BatBroadcastReceiver();
        // Registering for ACTION_BATTERY_CHANGED returns the current sticky battery intent at
        // once, or null if none exists.
        m_IntentBatteryRecever = registerReceiver(m_BatteryInfoReceiver, BatteryFilter);
        
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iBrideraViewWidth = dm.widthPixels;
        // The view is the screen height minus the density's status bar height, so a 480x800
        // medium-density screen gives a 480x775 view.
        int iBrideRaViewHeight = dm.heightPixels - GetStatusBarHeight(dm.densityDpi);
        
        m_View = new BrideraView(bridera.this, iBrideraViewWidth, iBrideRaViewHeight);  
        setContentView(m_View);
        // Hands the engine the view's bitmap to draw into; after a rotation,
        // changeScreenOrientation and MESSAGE_ID_ROTATE_EVENT replace it.
        Native.SetVideoInfo(m_View.mBitmap);
        
        // Built on the UI thread, so its messages are handled on the main looper.
        m_BrideraUIRefreshHandler = new BrideraUIRefreshHandler();    
        
        m_AudioThread = new BrideraAudioThread();
        m_AudioThread.start();
        // The new navi thread makes its own handler; onResume waits for it.
        BrideraEventHandler = null;
        m_BrideraThread = new BrideraThread();
        m_BrideraThread.start();
        
        mState = new ZoomState();
        
        // Setting the pinch time to now also drops single-finger touches for the first 500 time
        // units after create.
        mGapTime = Native.BrideraGetCurTime();
        
        mEntryIntoMapDownloader = false;
        
        /******************* Start GPS-Added *******************/
        gpsStart();
        /******************* End GPS-Added *******************/
        
        CreateShortCut();
       
        // The result is ignored; if storage is not mounted, a blocking dialog closes the dialog
        // gate and its OK button finishes the activity.
        checkSdCardReady();
                
        // Because the prompt is gated, it is skipped when the storage dialog above has already
        // closed the gate.
        if( CheckGpsState() == GPS_OFF )
        {
        	OpenGpsDialog();
        }
       
        // The Wi-Fi and default location managers are created only when the engine reports
        // alocation support, and onDestroy stops them under the same test.
        if(Native.BrideraIsAlocationSupport()==1)
				{
				m_Location = new BrideraLocationManager(this.getApplicationContext(),this);
				m_Location.startWifilocation();	
				
				m_DefaultLocation = new BrideraDefaultLocationManager(this.getApplicationContext(),this);
				m_DefaultLocation.startLocationReceiving();
				}
    }
    
	/**
	 * Reached when the SINGLE_TOP notification intent targets this running instance; the new
	 * intent is not stored.
	 */
	public void onNewIntent(Intent newIntent)
	{
		super.onNewIntent(newIntent);	
	}
	public String GetPackageName()
	{
		return getPackageName();
	}
	
	private void SetGoNextDialog( boolean DialogState )
	{
		NextDialog = DialogState;
	}
	
	private boolean GetGoNextDialog()
	{
		return NextDialog;
	}
	
	/**
	 * Shows an indeterminate, loading-message dialog and closes the dialog gate until
	 * CancelProgress runs.
	 */
	private void ShowProgress()
	{
		this.SetGoNextDialog(false);
		CharSequence progresstitle = getString( android.R.string.dialog_alert_title );
		CharSequence progressmes = resource.getString(this,R.string.msg_loading, "msg_loading");
		progress = ProgressDialog.show(this, progresstitle, progressmes, true);
	}
	
	/**
	 * Reopens the dialog gate even when no progress dialog was ever shown; the dismissed dialog
	 * stays referenced in progress.
	 */
	private void CancelProgress()
	{
		this.SetGoNextDialog(true);
		if(progress != null)
		{
		    progress.dismiss();
		}
	}
	
	/**
	 * Builds the ongoing notification once without posting it; ShowShortCut posts it and
	 * CancelShortCut removes it, both under NOTIFICATION_ID.
	 */
	private void CreateShortCut()
	{
		 mNotification = new Notification(R.drawable.icon, "NGMNAV", System.currentTimeMillis() );
		 mNotification.defaults = Notification.DEFAULT_SOUND;
		 
		 mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		 mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		 mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		 mNotification.defaults |= Notification.DEFAULT_LIGHTS; 
		 
		 //LaunchingIntent from status bar
		 Intent mIntent = new Intent();
		 mIntent.setClass(this, bridera.class);
		 // SINGLE_TOP routes a tap on the notification to the instance already on top of the task,
		 // through onNewIntent, instead of stacking a new one.
		 mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 
		 PendingIntent mContentIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
		 mNotification.setLatestEventInfo(this, "NGM","Navigator", mContentIntent);
	}
	
	/**
	 * Does nothing if CreateShortCut has not run yet.
	 */
	private void ShowShortCut(){
		 if ( mNotification != null )
	    {
			 mNotificationManager.notify(NOTIFICATION_ID, mNotification);		
	    }
	}
	
	
	private void CancelShortCut()
	{
		 if ( mNotification != null )
		 {
			 mNotificationManager.cancel(NOTIFICATION_ID);
		 }
	}
	
	/**
	 * Gated, non-cancelable error dialog whose OK reopens the gate and finishes the activity,
	 * which reaches onDestroy.
	 */
	private void ShowCertificationError(int nTitleID, String message)
	{
	
		if(GetGoNextDialog())
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder( this ); 
	        builder.setCancelable(false);
	        builder.setTitle(nTitleID);
	        builder.setMessage(message);
	        
	        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SetGoNextDialog(true);
					finish();
				}
	        });
	        
	        AlertDialog AD= builder.create();
	        AD.show();
	        this.SetGoNextDialog(false);
		}
	}
	
	/**
	 * Starts MapsActivity; the caller first sets mEntryIntoMapDownloader so onDestroy leaves the
	 * process alive for it.
	 */
	private void EntrySoftwareCheckingActivity()
	{    
		Intent intent = new Intent(); 
		 
        intent.setClass( bridera.this, MapsActivity.class); 
 
        startActivity(intent);
	}
	
	/**
	 * Gated and non-cancelable; OK finishes this activity and opens the map checking activity.
	 */
	private void OpenMapfailed()
	{ 
		if(GetGoNextDialog())
		{
		 AlertDialog.Builder builder = new AlertDialog.Builder( this );
	     builder.setCancelable(false);
	     builder.setTitle(android.R.string.dialog_alert_title);
         builder.setMessage(resource.getString(this,R.string.msg_open_map_fail, "msg_open_map_fail"));
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SetGoNextDialog(true);
					// finish only schedules destruction, so setting the flag after it still comes
					// before onDestroy reads it.
					finish();
					// open the map checking activity directly
					mEntryIntoMapDownloader = true; 
					EntrySoftwareCheckingActivity();  
				}
		   }
		   );
         
         AlertDialog AD= builder.create();
         AD.show(); 
		 this.SetGoNextDialog(false);
		}
	}
	
	/**
	 * Gated network failure dialog that ends the activity when OK is pressed.
	 */
	private void Connectfailed()
	{
		if(GetGoNextDialog())
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder( this );
	        builder.setCancelable(false);
	        builder.setTitle(android.R.string.dialog_alert_title);
	        builder.setMessage(resource.getString(this,R.string.msg_network_fail, "msg_network_fail"));
	        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SetGoNextDialog(true);
							finish();
						}
			   }
			  );
	        
	        AlertDialog AD= builder.create();
	        AD.show();  
	        
	        this.SetGoNextDialog(false);
		}
	}
	
	/**
	 * Not gated by NextDialog; type 0 gives OK and Cancel, type 1 gives OK only, and any other
	 * type shows nothing.
	 */
	private void CreatePopUpWindow()
	{
		if(DialogType==0)
		{		
		   AlertDialog.Builder builder = new AlertDialog.Builder( this );
		   
		   builder.setCancelable(false);
	       builder.setTitle(DialogTitle);
	       builder.setMessage(DialogContent);
	       builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the OK button reports back to native; Cancel in the type 0 dialog
						// just closes it.
						Native.PopUpWindowCallback();
						dialog.dismiss();
					}
		    	}
		       );
		   builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		   {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		   }
		   );
	       
	       AlertDialog AD= builder.create();
	       AD.show();
		}
	       else if(DialogType==1)
	       {
	    	   AlertDialog.Builder builder = new AlertDialog.Builder( this );
	    	   
		       builder.setCancelable(false);
		       builder.setTitle(DialogTitle);
		       builder.setMessage(DialogContent);
		       builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
		       {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Native.PopUpWindowCallback();
					dialog.dismiss();
				}
		       }
				   );
		       
				   AlertDialog AD= builder.create();
				   AD.show();
	       }
	   }
		
		/**
		 * May be called off the UI thread, so it stores the dialog fields and lets
		 * BrideraUIRefreshHandler build the dialog; calls made while the navi thread is not alive
		 * are dropped.
		 */
		public void PopUpWindow(String title, String message, int type)
		{
		   // only process if the navi thread is running
		   if ( m_BrideraThread != null && m_BrideraThread.isAlive() )
		   {
				DialogTitle = title;
				DialogContent = message;
				DialogType = type;	 
				m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_CREATE_DIALOG);//edit for UI thread
		   }
		}
		
		/**
		 * Gated, but unlike the error dialogs it does not close the gate, so a later gated dialog
		 * can still appear over it.
		 */
		protected void OpenGpsDialog() 
		{
			Log.d("bridera","OpenGpsDialog");
			if(GetGoNextDialog()) 
			{ 
				AlertDialog.Builder builder = new AlertDialog.Builder( this ); 
		        builder.setCancelable(false);
				builder.setMessage(resource.getString(this,R.string.msg_gpssetting_prompt, "msg_gpssetting_prompt"));
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 转到手机设置界面，用户设置GPS
							GotoGpsSetting();
							dialog.dismiss();
						}
				   }
				  );
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 不做任何事情
						dialog.dismiss();	
					}
				  });
				AlertDialog AD= builder.create();
				AD.show();
			} 
		}
		
		/**
		 * Yes opens Wi-Fi settings; No finishes the activity.
		 */
		protected void EntryWifiSettingNotification()
		{
			if(GetGoNextDialog()) 
			{
				Log.d("bridera","EntryWifiSettingNotification");
				AlertDialog.Builder builder = new AlertDialog.Builder( this ); 
		        builder.setCancelable(false);
				builder.setMessage(resource.getString(this,R.string.msg_turn_on_wifi, "msg_turn_on_wifi"));
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							EntryWifiSetting();
						}
				   }
				  );
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				  });
				AlertDialog AD= builder.create();
				AD.show();
			}
		}
		
	    public void onStart() {
	        Log.d("bridera", "bridera onStart");
	        // Cleared on each start so only a destroy that follows the map failure path skips
	        // System.exit.
	        mEntryIntoMapDownloader = false;
	        super.onStart();
	        // To resume GPS
	        gpsStart();
	    }
		
		public void onStop()
		{
			Log.d("bridera", "bridera onStop");
			super.onStop();
        }

       /**
        * Runs on the navi thread through MESSAGE_ID_REENTRYNAVI and on the UI thread through
        * UIMESSAGE_ID_REENTRYNAVI after a successful activation.
        */
       public void EntryNaviApp(){      
    	   
    	int nRet = BrideraEngineInit();
    	// Only a positive result from BrideraEngineInit counts as success; zero or negative goes
    	// to the licence checks.
    	if (nRet > 0 )
       	{
			      m_bInitial = true;
			      BrideraEngineStart();
			      
			      // only check once
			      if(!m_bAlreadyCheck && DeviceUtility.isNetworkConnected(this) )
		          {
		    	     // Type 1 is the validity check; its run calls NaviHttpHandle and only logs,
		    	     // since results are mapped to UI messages only for the certification type.
		    	     m_HttpThread = new BrideraHttpThread(1);
		    	     m_HttpThread.start();
		          
		    	     m_bAlreadyCheck = true;
		          }
       	}else
    	{
    		// A licence that both exists and is valid means the map could not be opened; any other
    		// licence state is reported as an unknown error.
    		if(m_Licence.isLicenceExist() == 1 && m_Licence.isLicenceValid() == 1)
		    {
    			// EntryNaviApp may run on the navi thread: the dialog is shown on the UI thread.
    			runOnUiThread(new Runnable() {
    				public void run() {
    					OpenMapfailed();
    				}
    			});
		    }
    		else
    			m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR);
    	}
       }
       
       public void onResume() {
    	Log.d("bridera", "bridera onResume");
        super.onResume();

        // Engine start-up is retried on every resume until BrideraEngineInit succeeds. It runs on
        // the navi thread through MESSAGE_ID_REENTRYNAVI, once that thread has made its handler.
        if(!m_bInitial){
        	// This blocks the UI thread until BrideraThread has run Looper.prepare and assigned
        	// the handler.
        	while (BrideraEventHandler == null) {
        		Thread.yield();
        	}
        	BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_REENTRYNAVI);
        }
      }
       
	  @Override
	  public void onSaveInstanceState(Bundle outState)
	  {
		 // Posts the ongoing notification whenever the system saves state, for example as the
		 // activity moves to the background.
		 ShowShortCut();
		 super.onSaveInstanceState(outState);
	  }
	  
	  public void onPause() {
		Log.d("bridera", "bridera onPause");
	    super.onPause();
	  }
	  
	  public void onDestroy() {
		  
		Log.d("bridera", "bridera onDestory");
		
		// Stops the three tick timers before the navi looper is quit below, so no ticks are posted
		// to it afterwards.
		BrideraEngineStop();		
		CancelShortCut();	
		
        // GPS updates run from onCreate until here; onStop does not remove them.
        gpsStop();
		
		if( m_IntentBatteryRecever != null ){ 
	        unregisterReceiver(m_BatteryInfoReceiver);
	        m_IntentBatteryRecever = null;
	    }
		
		/******************* Stop GPS-Added *******************/

		if(Native.BrideraIsAlocationSupport()==1)
			   {				
				    if (m_Location != null) m_Location.DestoryLocationManager();
				    if (m_DefaultLocation != null) m_DefaultLocation.stopLocationReceiving();

			    }
		
			super.onDestroy();

			// The navi and audio threads end with the screen, whether or not the process does.
			if (BrideraEventHandler != null) {
				BrideraEventHandler.getLooper().quit();
			}
			if (BrideraAudioThread.AudioHandler != null) {
				BrideraAudioThread.AudioHandler.getLooper().quit();
			}

			if(!mEntryIntoMapDownloader)
			{		
        	   // Ends the whole process, including the native engine, unless the map checking
        	   // activity was just started.
        	   System.exit(0);
			}
		}
	  
	  /**
	   * If the GPS provider is missing, only the status listener is registered, yet mStarted is
	   * still set true.
	   */
	  private void gpsStart() {
	        Log.d(TAG,"gpsStart");
	        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        //get gps provider
	        mProvider = mLocationManager.getProvider("gps");
	        if (mProvider == null) {
	            Log.e(TAG, "Unable to get GPS_PROVIDER");
	        }
	        mLocationManager.addGpsStatusListener(this);
	        if (mProvider != null) {
	            // A minimum time and distance of 0 asks for every fix the provider produces.
	            mLocationManager.requestLocationUpdates(mProvider.getName(), 0, 0, this);
	        }

	        mStarted = true;
	    }
	  
	    private void gpsStop() {
	        Log.d(TAG,"gpsStop");
	        mLocationManager.removeUpdates(this);
	        mLocationManager.removeGpsStatusListener(this);

	        mStarted = false;
	    }
	    
	    /**
	     * Stores only the newest fix; the navi thread reads whatever is in the field when the
	     * message is handled, so a later fix can be processed twice.
	     */
	    public void onLocationChanged(Location location) {
			NavigatorLoacation = location;
			BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_GPS_LOCATION);
		}
		// add for GPS location name returned
		public void onLocationChangedInOneTask(Location location) {
		    // On the first call the new fix is also the last one, so both deltas are equal and it
		    // is accepted.
		    if (mLastLocation == null)
		    {
		            mLastLocation = location;
		    }
		    final long now = new Date().getTime();
		    final long locationUpdateDelta = now - location.getTime();
		    final long lastLocationUpdateDelta = now - mLastLocation.getTime();
		    // A fix is accepted only if it is not older than the last accepted one: last at time
		    // 1000 and new at 900 gives a larger delta, so it is dropped.
		    if (locationUpdateDelta <= lastLocationUpdateDelta)
		    {
				 Date LocalDate = new Date(location.getTime());
				 // getTimezoneOffset is UTC minus local time in minutes, so for UTC+8 it is -480
				 // and eight hours are taken off; the local-time getters below then read UTC
				 // fields.
				 Date date = new Date(location.getTime() + LocalDate.getTimezoneOffset() * 60 * 1000);
		    	 // Packs UTC time as HHMMSS digits: 13:05:09 becomes 130000 + 500 + 9 = 130509.
		    	 int UtcTime = date.getHours()*10000 + date.getMinutes()*100 + date.getSeconds();
		    	 // Packs the UTC date as DDMMYY digits: the day times 10000, the one-based month
		    	 // times 100, and the last two digits of the year.
		    	 int UtcDate = date.getYear()%100 + (date.getMonth()+1)*100 + (date.getDate())*10000;
		    	 // -1 marks speed or bearing as absent for the native side.
		    	 float speed = location.hasSpeed() ? location.getSpeed() : -1;
		    	 float bearing = location.hasBearing() ? location.getBearing() : -1;
		    	 // Latitude is passed before longitude, as the native declaration takes them.
		    	 Native.BrideraSetLocationDataCallback(2, 
		  				location.getLatitude(), 
		  				location.getLongitude(),
		  				location.getTime(),UtcDate,UtcTime,speed,bearing,location.getAltitude());
		    	 mLastLocation = location;
		    	 // Refreshes the cached GpsStatus object in place after each accepted fix.
		    	 mStatus = mLocationManager.getGpsStatus(mStatus);
		    }
		}

		public void onProviderDisabled(String provider) {
		}

		
		public void onProviderEnabled(String provider) {
		}

		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		/**
		 * Hands a status object to the navi thread the same way onLocationChanged hands over a
		 * fix.
		 */
		private void updateStatus(GpsStatus NaviGpsStatus) {
			NavigatorGpsStatus = NaviGpsStatus;
			
			BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_UPDATE_GPS_STATUS);
		}
		
		//added for GPS()
		public void onGpsStatusChanged(int event) 
		{
	        // Passing the previous object lets the manager fill it in instead of allocating a new
	        // one on every event.
	        mStatus = mLocationManager.getGpsStatus(mStatus);
	        switch (event) {
	        case GpsStatus.GPS_EVENT_STARTED:
	            setStarted(true);
	            Log.e("bridera", "GPS_EVENT_STARTED");
	            break;

	        case GpsStatus.GPS_EVENT_STOPPED:
	            setStarted(false);
	            Log.e("bridera", "GPS_EVENT_STOPPED");
	            break;

	        case GpsStatus.GPS_EVENT_FIRST_FIX:
	            int ttff = mStatus.getTimeToFirstFix();
				if (ttff != 0)
	            {
	                 // Rounds milliseconds to the nearest second: 1499 gives 1 and 1500 gives 2.
	                 ttff = (ttff + 500) / 1000;
	                 Log.e("SUNAVIonGpsStatusChanged GPS_EVENT_FIRST_FIX", String.valueOf(ttff) + " sec");
	            }
	            Log.d("bridera", "GPS_EVENT_FIRST_FIX");
	            break;

	        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	        	 // Satellite data is processed on the thread that delivers this callback, not on
	        	 // the navi thread.
	        	 updateStatusInTask(mStatus);
	        	 break;
	            	            	           	           
	        default:
	        	Log.d("bridera", "onGpsStatusChanged event = " + String.valueOf(event));
	            break;
	        }
	    }
		
		
		/**
		 * Only records whether GPS is running; nothing else reacts to the change here.
		 */
		private void setStarted(boolean started) {
			
	        if (started != mNavigating) {
	            mNavigating = started;
	          
	        }
	    }
		
		private Iterator<GpsSatellite> getGpsSatelliteIterator(GpsStatus status) {
	        return status.getSatellites().iterator();
	    }


		// add for GPS status returned
		private void updateStatusInTask(GpsStatus status) {
		    // Treats any satellite report as proof that GPS is running.
		    setStarted(true);

		    Iterator<GpsSatellite> it = status.getSatellites().iterator();
		    // The arrays are sized once from getMaxSatellites and reused for later updates.
		    if (mPrns == null) {
		        int length = status.getMaxSatellites();
		        mPrns = new int[length];
		        mSnrs = new float[length];
		        mSvElevations = new float[length];
		        mSvAzimuths = new float[length];
		        mUsedPrns = new int[length];
		        Log.e("SUNAVIlength", String.valueOf(length));
		    }
		    mSvCount = 0;
		    mEphemerisMask = 0;
		    mAlmanacMask = 0;
		    mUsedInFixMask = 0;
		    UsedSatelliteCount = 0;
		    // Native satellite data is cleared before each full report, so every update replaces
		    // the previous set rather than adding to it.
		    Native.BrideraResetSatellitesData();
		    while (it.hasNext()) {
		        GpsSatellite satellite = it.next();
		        int prn = satellite.getPrn();
		        // PRN 7 gives 1 << 6 = 64; the same bit goes into every mask that applies to this
		        // satellite.
		        int mask = (1 << (prn - 1));
		        mPrns[mSvCount] = prn;
		        mSnrs[mSvCount] = satellite.getSnr();
		        mSvElevations[mSvCount] = satellite.getElevation();
		        mSvAzimuths[mSvCount] = satellite.getAzimuth();
		        
		        if (satellite.hasEphemeris()) {
		            mEphemerisMask |= mask;
		        }
		        if (satellite.hasAlmanac()) {
		            mAlmanacMask |= mask;
		        }
		        if (satellite.usedInFix()) {
		            mUsedInFixMask |= mask;
		        }

		        // Satellites used in the fix are numbered from 0 in the order met: with PRNs 3, 7
		        // and 12 where only 7 and 12 are used, 7 gets GSA index 0 and 12 gets index 1.
		        if (satellite.usedInFix())
		        {
		            mUsedPrns[UsedSatelliteCount] = prn;
		            Native.BrideraSetSatellitesGSADataCallback(UsedSatelliteCount, prn);
		            UsedSatelliteCount++;
		        }
		        
		        Native.BrideraSetSatellitesDataCallback(mSvCount, mPrns[mSvCount], mSnrs[mSvCount], mSvElevations[mSvCount], mSvAzimuths[mSvCount]);
		        mSvCount++;
		    }
		    
		    // Totals are sent after the loop; in the example above the GSA count is 2 and the
		    // satellite count is 3.
		    Native.BrideraSetSatelliteGSANumCallback(UsedSatelliteCount);
		    Native.BrideraSetSatelliteNumCallback(mSvCount);
		}

		// added checking SDcard ready
		public boolean checkSdCardReady() 
		{ 
			// Returns true only when external storage is mounted; when it is not, it returns false
			// whether or not the gate allowed the dialog.
			boolean blSdcardReady = false;
			  
			if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
			{ 
				if(GetGoNextDialog())
				{
				  AlertDialog.Builder builder = new AlertDialog.Builder( this );
			      builder.setCancelable(false);
			      builder.setTitle(android.R.string.dialog_alert_title);
			      builder.setMessage(resource.getString(this,R.string.msg_sdcard_fail, "msg_sdcard_fail"));
			      builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
			      {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SetGoNextDialog(true);
						finish();
					}
			      }
			     );
			     AlertDialog AD= builder.create();
			     AD.show();  
			     
			     this.SetGoNextDialog(false);
				} 
			}
			else 
			{ 
			    blSdcardReady = true;
			}
			return blSdcardReady;
		}
		
		/**
		 * post数据，并获得返回值
		 */
		public String PostData(String key, String value, String url)
		{
			// 根据地址创建请求
			Log.d("bridera", value); 
			// Sends one url-encoded UTF-8 form field and returns the body only on HTTP 200; any
			// other status or any exception gives null.
			Log.d("bridera", url); 
			HttpPost httpRequest = new HttpPost(url);
			// 设置请求参数
			List<NameValuePair> lisHttpParam = new ArrayList<NameValuePair>();
			lisHttpParam.add(new BasicNameValuePair(key, value));
			try {
				// 发送请求
				httpRequest.setEntity(new UrlEncodedFormEntity(lisHttpParam, "UTF-8"));
				// 取得HttpResponse
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
				// 若状态码为200,则请求成功
				if(httpResponse.getStatusLine().getStatusCode() == 200) 
				{
					// 取得返回的数据
					String strResponse =  EntityUtils.toString(httpResponse.getEntity());
					String strOutput = "strResponse = " + strResponse + "len = " + strResponse.length(); 
					Log.d("bridera", strOutput);  
					// The progress dialog is dismissed and the gate reopened only on success;
					// failures leave both as they were.
					CancelProgress();
					return strResponse;
				}     
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e){
			}
			Log.d("bridera", "connect faild");
			return null; 
		}
		
		/*
		 * Get方式去取数据	
		 * */
		public String HttpGetData(String strURL)
		{
			// Same result rule as PostData: the body on 200, otherwise null with exceptions
			// swallowed.
			try 
			{
				//HttpGet连接对象
				HttpGet httpRequest = new HttpGet(strURL);
				//取得HttpClient 对象
				HttpClient httpclient = new DefaultHttpClient();
				//请求HttpClient，取得HttpResponse
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				//请求成功
				if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					// 取得返回的字符串
					String strResult = EntityUtils.toString(httpResponse.getEntity());
					CancelProgress();
					return strResult;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}  catch (Exception e){
			}
			Log.d("bridera", "connect faild");
			return null;
		}
		
		
		/**
		 * Looks at the Wi-Fi network only, so a mobile data connection still returns false.
		 */
		private boolean checkNetworkInfo() {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// wifi
			NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

			if (wifi == NetworkInfo.State.CONNECTED)
				return true;
			else
				return false;
		}
		
		
	  
	  /**
	   * BRIDERA API
	   */
	    //Sys control
	   public int BrideraEngineInit(){
		  // Positive means success to EntryNaviApp; other values send it to the licence checks.
		  return Native.BrideraEngineInit();
	   }
	   
	   /**
	    * Starts the three tick sources; the engine work itself runs on the navi thread when each
	    * tick message is handled.
	    */
	   public void BrideraEngineStart(){
		   NaviRefereshTimerStart();
		   NaviTimerTimerStart();
		   NaviVoiceTimerStart();
	   }
	   
	   /**
	    * Each stop method tolerates a timer that was never started.
	    */
	   public void BrideraEngineStop(){
		   NaviRefereshTimerStop();
		   NaviTimerTimerStop();
		   NaviVoiceTimerStop();
	   }
       
    /**
     * postInvalidate lets navi-thread callers request a redraw; the draw runs later on the UI
     * thread.
     */
    public void Refresh(){   	   
	   m_View.postInvalidate();
   }
    
    /**
     * Stops the timers at once; finish then leads to onDestroy, which stops them again and may
     * exit the process.
     */
    public void ExitSystem(){
    	BrideraEngineStop();
    	finish();
    }
    
    public int GetRotateValue(){
    	return m_iRotateValue;
    }
    
    /**
     * The window brightness is changed on the UI thread through the handler; while the navi thread
     * is not alive only the level is stored.
     */
    public void SetBackLight(int level){
    	LIGHTLEVEL = level;
    	if ( m_BrideraThread != null && m_BrideraThread.isAlive() )
	    {
        	m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_CHANGE_BACKLIGHT);
	    }
    }
    
    /**
     * If the navi thread is gone the code is dropped and only logged.
     */
    public void PostEventToNavi(int key){
    	if ( m_BrideraThread != null && m_BrideraThread.isAlive() )
	    {
    		BrideraEventHandler.sendEmptyMessage(key);
	    }else{
	    	Log.d("bridera", "m_BrideraThread.isAlive() = " + m_BrideraThread.isAlive());
	    	Log.d("bridera", "PostEventToNavi = " + m_BrideraThread);
	    }
    }
    	
	// Navi Functions APIs
    public static void NaviSetBatInfo(int level,int scale, int voltage, int status, int plugged)
    {
    	// Static so the battery receiver can forward readings without a reference to this
    	// activity.
    	Native.SetBatInfo(level, scale, voltage, status, plugged);	
    }
	   
    //Audio control
    public void AudioOprate(int type, int vol, String path){
    	// Only types 2 and 6 read vol and only type 2 reads path; the statics are written before
    	// the message is sent, for the audio thread to read.
    	String Display = path + type + vol;
    	Log.i("bridera", Display); 
    	
    	// Type codes: 0 destroy, 1 init, 2 play, 3 pause, 4 resume, 5 stop, 6 set volume; any
    	// other value is ignored.
    	switch(type)
    	{
    	case 0:
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.DESTROYAUDIO);
    		break;
    		
    	case 1:
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.INITAUDIO);
    		break;
    		
    	case 2:
    		BrideraAudioThread.Volume = vol;
    		BrideraAudioThread.FilePath = path;
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.PLAYAUDIO);
    		break;
    		
    	case 3:
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.PAUSEAUDIO);
    		break;
    		
    	case 4:
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.RESUMEAUDIO);
    		break;
    		
    	case 5:
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.STOPAUDIO);
    		break;
    		
    	case 6:
    		BrideraAudioThread.Volume = vol;
    		BrideraAudioThread.AudioHandler.sendEmptyMessage(BrideraAudioThread.SETAUDIOVOL);
    		break;
    		
    	default:
    		break;
    	}
    	
    }
    
    /**
     * Converts the audio thread's boolean to 1 or 0 for the engine.
     */
    public int IsMediaPlaying(){
       return (BrideraAudioThread.IsMediaPlaying() == true ? 1 : 0);
    }
    /**
     * Returns the offset from UTC in milliseconds for the current instant, with DST included: a
     * zone at +1 hour in summer time gives 7200000.
     */
    public int GetTimeZoneRawDSTOffset(){
    	   TimeZone tz = TimeZone.getDefault();
    	   String strDisplay = "TimeZoneOffset = " + tz.getRawOffset() + "DST = " + tz.getDSTSavings();
    	   Log.d("bridera",strDisplay); 
    	   return tz.getOffset(System.currentTimeMillis());
    }
    
    public String InputResult;
    
    /**
     * Each of the four input launchers uses request code 0, so onActivityResult handles them all
     * the same way; the answer comes back through InputCallBack or InputCallBackCancel.
     */
    public void InputMethodfuncWithTitle(int len,String sTitle)
    {
    	  Intent intent = new Intent(); 
    	  intent.setClass(this, InputMethodActivity.class);
    	  intent.putExtra("iLeastLen", len); 
    	  // iMethod asks for text or for digits; iLeastLen is passed through as given.
    	  intent.putExtra("iMethod", InputMethodActivity.InputMethodAlpha);
    	  intent.putExtra("sTitle", sTitle);
    	  Log.i("bridera len=", String.valueOf(len)); 
	  	  startActivityForResult(intent, 0); 	  	 
    }

    /**
     * Same as InputMethodfuncWithTitle, with no title.
     */
    public void InputMethodfunc(int len)
       {
        	  Intent intent = new Intent(); 
        	  intent.setClass(this, InputMethodActivity.class);
        	  intent.putExtra("iLeastLen", len); 
        	  intent.putExtra("iMethod", InputMethodActivity.InputMethodAlpha);
        	  Log.i("bridera len=", String.valueOf(len)); 
		  	  startActivityForResult(intent, 0); 	  	 
       }
   
    /**
     * Digit input with a title.
     */
    public void InputNumMethodfuncWithTitle(int len,String sTitle)
    {
    	  Intent intent = new Intent(); 
    	  intent.setClass(this, InputMethodActivity.class);
    	  intent.putExtra("iLeastLen", len); 
    	  intent.putExtra("iMethod", InputMethodActivity.InputMethodNum);
    	  intent.putExtra("sTitle", sTitle);
    	  Log.i("bridera len=", String.valueOf(len)); 
	  	  startActivityForResult(intent, 0); 	  	 
    }

    /**
     * Digit input without a title.
     */
    public void InputNumMethodfunc(int len)
       {
        	  Intent intent = new Intent(); 
        	  intent.setClass(this, InputMethodActivity.class);
        	  intent.putExtra("iLeastLen", len); 
        	  intent.putExtra("iMethod", InputMethodActivity.InputMethodNum);
        	  Log.i("bridera len=", String.valueOf(len)); 
		  	  startActivityForResult(intent, 0); 	  	 
       }
   
     /**
      * Each of these three opens a system settings screen and leaves the result to the user.
      */
     public void GotoGpsSetting(){
    	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); 
     }

     public void EntryDisplaySetting(){
     	startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS)); 
     }
     
     public void EntryWifiSetting(){
     	startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); 
     }

  @Override   
     
  protected void onActivityResult(int requestCode, int resultCode, Intent data){   
       // The text is read from the private preferences file named text under the key text, not
       // from the returned Intent.
       if (requestCode == 0)   
       {   
         if (resultCode == RESULT_OK){              
        	  
      		  SharedPreferences mySharedPreferences = getSharedPreferences("text", 
                      Activity.MODE_PRIVATE);
      		  
      		  InputResult = mySharedPreferences.getString("text", null); 
      		  String strDisplay = "onActivityResult: InputResult = " + InputResult + ", InputResult.length = " + InputResult.length();
      		  Log.i("bridera", strDisplay); 
    		   Native.InputCallBack(InputResult,InputResult.length());
    	 }
         else if(resultCode == RESULT_CANCELED )
         {
       	  Log.i("bridera", "input method has cancel"); 
       	  Native.InputCallBackCancel();
       	 
         }           
    }   
}
	
	//LIFECYCLE END	
  @Override
  public boolean onKeyDown(int KeyCode, KeyEvent event){
    
    // Back ends the activity only when the navi thread is not running; otherwise it goes to the
    // engine like any other key.
    if ( ( m_BrideraThread == null || m_BrideraThread.isAlive() == false ) && KeyCode == KeyEvent.KEYCODE_BACK )
    {
    	finish();
    }
    
      switch(KeyCode)
      {
	      case KeyEvent.KEYCODE_VOLUME_DOWN:
	      case KeyEvent.KEYCODE_VOLUME_UP:
	    	  if(m_AudioManager == null)
	    	  {
	    		  m_AudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    	  }
	    	  // Volume keys move the music stream with the system volume UI, then fall through and
	    	  // are still passed to the engine.
	    	  m_AudioManager.adjustSuggestedStreamVolume((KeyCode == KeyEvent.KEYCODE_VOLUME_UP) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
	    			  AudioManager.STREAM_MUSIC, AudioManager.FLAG_VIBRATE | AudioManager.FLAG_SHOW_UI);
	      default:
	    	  break;
      }
      // Key downs go straight to native on the UI thread, without passing through
      // BrideraEventHandler.
      Native.BrideraDispatchKeyEvent(MESSAGE_ID_KEYDOWN_EVENT, KeyCode);    
      try {  
          Thread.sleep(50);  
      } catch (InterruptedException e) {
          e.printStackTrace();
      } 
          // Returning true consumes every key down, so the system's default handling, back
          // included, never runs.
          return true;  
  }
    
  @Override
  public boolean onKeyUp(int KeyCode, KeyEvent event){
	  
	  // False lets the system handle key ups while the navi thread is not running.
	  boolean bRetVal = false;
	  
	  if ( m_BrideraThread != null && m_BrideraThread.isAlive())
      {
    	  Native.BrideraDispatchKeyEvent(MESSAGE_ID_KEYUP_EVENT, KeyCode);  
    	  bRetVal = true;
      }
     
      try {  
          Thread.sleep(50);  
      } catch (InterruptedException e) {
          e.printStackTrace();
      } 
      return bRetVal;  
  }
  
  @Override
  public boolean onKeyLongPress(int KeyCode, KeyEvent event){
	  
	  boolean bRetVal = false;
	  
	  // Long presses reach the engine only while the navi thread is alive.
	  if ( m_BrideraThread != null && m_BrideraThread.isAlive())
      {
    	  Native.BrideraDispatchKeyEvent(MESSAGE_ID_LONG_PRESS_EVENT, KeyCode);
    	  bRetVal = true;
      }
      return bRetVal;  
  }
  
  /**
   * Euclidean distance between two points: (0,0) and (3,4) give 5.
   */
  private float getGap(float x0, float x1, float y0, float y1){
    	return (float)Math.pow(
		    		      Math.pow(x0-x1, 2) +
		    		      Math.pow(y0-y1, 2), 0.5);
  }
  
 @Override
 public boolean onTouchEvent(MotionEvent event) { 
	
	// The raw action still carries the pointer index bits, which is why the second-pointer
	// constants appear as separate cases below.
	int action = event.getAction();
	int pointCount = event.getPointerCount();
	
	if(pointCount == 1){
		// Single-finger touches are ignored for 500 BrideraGetCurTime units after the last pinch
		// move. This stops fingers lifting from a pinch from acting as a tap.
		if(Native.BrideraGetCurTime() - mGapTime > 500){
			MotionEventType = event.getAction();
			MotionEventX = (int)event.getX();
			// Y is shifted by the same status bar height taken off the view in onCreate, so it
			// matches the bitmap's rows.
			MotionEventY = (int)event.getY() - StatusBarHeight;
			
			// The message carries this touch, so a later one can't take its place before it is read.
			BrideraEventHandler.sendMessage(BrideraEventHandler.obtainMessage(MESSAGE_ID_TOUCH_EVENT, MotionEventX, MotionEventY, MotionEventType));
		}		
	} else if(pointCount == 2) {
		float x0 = event.getX(event.getPointerId(0));
        float y0 = event.getY(event.getPointerId(0));
        float x1 = event.getX(event.getPointerId(1));
        float y1 = event.getY(event.getPointerId(1));
		
        float gap = getGap(x0, x1, y0, y1);
        switch (action) {             
             case MotionEvent.ACTION_MOVE:              
             {
            	// Relative change since the last step: mGap 200 and gap 240 give 0.2, and
            	// ZoomState scales by 5 to the power 0.2, about 1.38.
            	mDGap = (gap - mGap)/mGap;
            	mState.setZoom(mState.getZoom() * (float)Math.pow(5f, mDGap));
        		mState.notifyObservers();
                
                final int iKI_ZOOM_OUT = 43;
                final int iKI_ZOOM_IN = 45;
              
              // pinch apart zooms in, pinch together zooms out
              if(mDGap > 0.1){
                	PostEventToNavi(iKI_ZOOM_IN);                	
                	// mGap is reset only when an event is sent, so small moves build up: 200 to
                	// 210 gives 0.05 and sends nothing, and a later 230 is measured from 200
                	// again.
                	mGap = gap;
                }else if(mDGap < -0.1){
                	PostEventToNavi(iKI_ZOOM_OUT);
                	mGap = gap;
                }
              // Every two-finger move restarts the 500-unit window in which single touches are
              // ignored.
              mGapTime = Native.BrideraGetCurTime();
                                
                break;
             }
                
           // Starting a pinch records the distance later moves are compared with.
           case MotionEvent.ACTION_POINTER_DOWN:
           case MotionEvent.ACTION_POINTER_2_DOWN: 
        	   mGap = gap;
               break;
                
           // When the first pointer lifts the second one's position is kept, and the other way
           // round for the second pointer.
           case MotionEvent.ACTION_POINTER_UP:
               mX = x1;
               mY = y1;
               break;
        	   
		   case MotionEvent.ACTION_POINTER_2_UP:
               mX = x0;
               mY = y0;
               break;
            
		   default:
              break;
            
              }
	}
	    return true;
  }
 
 /**
  * Owns the engine's message loop: every BrideraEventHandler message runs here in order, so engine
  * calls made through it never overlap.
  */
 class BrideraThread extends Thread{
 	@Override
	public void run() {
		// The looper must be prepared before the Handler is built so the handler binds to this
		// thread. Every engine call posted through BrideraEventHandler then runs here, one at a
		// time.
		Looper.prepare();
		
		BrideraEventHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
							
					case MESSAGE_ID_TOUCH_EVENT:	
						// The touch values travel in the message, with the action boxed in obj and
						// X and Y in arg1 and arg2.
						Native.BrideraDispatchMotionEvent((Integer)msg.obj, msg.arg1, msg.arg2);
						break;
						
					case MESSAGE_ID_REFRESH_TIMER_EVENT:	
						Native.NaviRefereshTimerHandle();
						break;
						
					case MESSAGE_ID_VOICE_TIMER_EVENT:	
						Native.NaviVoiceTimerHandle();
						break;
					
					case MESSAGE_ID_TIMER_TIMER_EVENT:	
						Native.NaviTimerTimerHandle();
						break;	
						
					case MESSAGE_ID_ROTATE_EVENT:	
					{
						// The view is locked while the engine switches to the new bitmap and
						// layout, so no draw sees it half changed.
						m_View.BrideraViewLock();
						Native.SetVideoInfo(m_View.mBitmap);
						Native.RotateEventHandle(m_iRotateValue);
						m_View.BrideraViewUnLock();
					}
						break;
						
					case MESSAGE_ID_UPDATE_GPS_LOCATION:
						// Reads the shared field when the message is handled, so it gets the
						// newest stored fix, not the one that caused this message.
						onLocationChangedInOneTask(NavigatorLoacation);
						break;
						
					case MESSAGE_ID_REENTRYNAVI:
						EntryNaviApp();
						break;
												
					case MESSAGE_ID_UPDATE_GPS_STATUS:	
						updateStatusInTask(NavigatorGpsStatus);
						break;
					
					default:
						// Unhandled what values reach the engine as key codes tagged
						// MESSAGE_ID_OTHER_EVENT; the zoom codes from onTouchEvent go this way.
						Native.BrideraDispatchKeyEvent(MESSAGE_ID_OTHER_EVENT, msg.what);
						break;
							
				}
			}
		};
		
		Looper.loop();
	}
 }  
 
 /**
  * Runs UI work that other threads request, such as backlight changes, native pop-ups and
  * activation results.
  */
 class BrideraUIRefreshHandler extends Handler {
	 
	   @Override
	   public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    switch( msg.what ) {
	     case UIMESSAGE_ID_CHANGE_BACKLIGHT:
	    	 SetLightLevel(LIGHTLEVEL);
	      break;
	     case UIMESSAGE_ID_CREATE_DIALOG:
	    	 CreatePopUpWindow();
	    	 break;
	     case UIMESSAGE_ID_REENTRYNAVI:
	    	 EntryNaviApp();
	    	 break;
	     case UIMESSAGE_ID_NETWORKCONFAILD:
	    	 // Each failure case dismisses any progress dialog first, which reopens the gate so
	    	 // the following error dialog can show.
	    	 CancelProgress();
	    	 Connectfailed();
	    	 break;	
	     case UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT:
	    	 CancelProgress();
	    	 ShowCertificationError(android.R.string.dialog_alert_title,resource.getString(bridera.this,R.string.msg_licence_run_out, "msg_licence_run_out"));
	    	 break;
	     case UIMESSAGE_ID_ACTIVATE_RESULT_FAILED:
	    	 CancelProgress();
	    	 ShowCertificationError(android.R.string.dialog_alert_title,resource.getString(bridera.this,R.string.msg_activate_fail, "msg_activate_fail"));
	    	 break;
	     case UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR:
	    	 CancelProgress();
	    	 ShowCertificationError(android.R.string.dialog_alert_title,resource.getString(bridera.this,R.string.msg_unknown_error, "msg_unknown_error"));
	    	 break;
	      default:
	    	  break;    	  
	    }
	   }
	  }
	  
	 /**
	  * Observable holder for pan and zoom; each setter marks it changed only when the value
	  * differs, so notifyObservers after an equal value notifies no one.
	  */
	 class ZoomState extends Observable {

     private float mPanX;
     private float mPanY;
     private float mZoom;

     public float getPanX() {
         return mPanX;
     }

     public float getPanY() {
         return mPanY;
     }

     public float getZoom() {
         return mZoom;
     }

     public void setPanX(float panX) {
         if (panX != mPanX) {
             mPanX = panX;
             setChanged();
         }
     }

     public void setPanY(float panY) {
         if (panY != mPanY) {
             mPanY = panY;
             setChanged();
         }
     }

     public void setZoom(float zoom) {
         if (zoom != mZoom) {
             mZoom = zoom;
             setChanged();
         }
     }
     
     /**
      * The axis needing the smaller zoom gets it: with zoom 1 and aspect quotient 2, X gives 1 and
      * Y gives 0.5.
      */
     public float getZoomX(float aspectQuotient){
    	 return Math.min(mZoom, mZoom * aspectQuotient);
     }
     
     public float getZoomY(float aspectQuotient){
    	 return Math.min(mZoom, mZoom / aspectQuotient);
     }
    
 }
	 
 /**
  * Runs one NaviHttpHandle call off the UI thread and, for certification, turns its status into a
  * UI message.
  */
 class BrideraHttpThread extends Thread{
 	
	    private static final int THREAD_TYPE_CERT = 0;
	    private static final int THREAD_TYPE_CHECK_VALID = 1;
	    
        private final static int STATUS_ACTIVATE_RESULT_SUCCESS = 0;
        private final static int STATUS_ACTIVATE_RESULT_FAILED = 1;
        private final static int STATUS_ACTIVATE_RESULT_TIME_RUN_OUT = 2;
        private final static int STATUS_ACTIVATE_RESULT_UNKNOWN_ERROR = 3;
        private final static int STATUS_ACTIVATE_RESULT_NETWORK_CONNECT_FAILD = 4;
        
        private int m_nThreadType = THREAD_TYPE_CERT;
 	 
 	    /**
 	     * The no-argument form runs certification; EntryNaviApp uses type 1 for the validity
 	     * check.
 	     */
 	    public BrideraHttpThread(){
 		   m_nThreadType = THREAD_TYPE_CERT;
 	    }
 	    
 	    public BrideraHttpThread(int nThreadType){
 	       m_nThreadType = nThreadType;
 	    }
 	    
 	    @Override
 	  	public void run() {
 	  		int nRetVal = Native.NaviHttpHandle(m_nThreadType);
 	  	
 	  	  if(m_nThreadType == THREAD_TYPE_CERT)
 	  	    {
 	  		  // Network failure is tested on its own before the chain; since the status values
 	  		  // differ, at most one message is sent.
 	  		  if(nRetVal == STATUS_ACTIVATE_RESULT_NETWORK_CONNECT_FAILD)
  	  			   m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_NETWORKCONFAILD);
 	  		
 		  	    if(nRetVal == STATUS_ACTIVATE_RESULT_TIME_RUN_OUT)
 		  	    	m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT);
 			    else if(nRetVal == STATUS_ACTIVATE_RESULT_FAILED)
 			    	m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_ACTIVATE_RESULT_FAILED);
 			    else if(nRetVal == STATUS_ACTIVATE_RESULT_UNKNOWN_ERROR)
 			    	m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR);
 		  	    else if(nRetVal == STATUS_ACTIVATE_RESULT_SUCCESS)
 		  	    	m_BrideraUIRefreshHandler.sendEmptyMessage(UIMESSAGE_ID_REENTRYNAVI);
 	  	    }
                             	  
 	  		Log.d("bridera", "BrideraHttpThread: NaviHttpHandle!");
 	  	}
 }
 
/**
 * Uses a local LocationManager, so it works before gpsStart has set the field.
 */
public int CheckGpsState(){
	
	LocationManager mLocationManager;
    
    mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    
    boolean isopen = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if(isopen)
    	return GPS_ON;
    else
    	return GPS_OFF;
}

public void GpsChangeState(int state){
	
}

//add for screen fix
@Override
public void onConfigurationChanged(Configuration newConfig)
{   
	super.onConfigurationChanged(newConfig);
	// Rotations are ignored until the navi thread is running, and a repeat of the stored
	// orientation does nothing.
	if(m_BrideraThread != null && m_BrideraThread.isAlive() == true)
	{
		if(m_iRotateValue != newConfig.orientation)
		{
			m_iRotateValue = newConfig.orientation;
			
			// The stored value is updated for any new orientation, but only landscape and portrait
			// rebuild the bitmap and tell the engine.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
					|| newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				changeScreenOrientation();
				
				BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_ROTATE_EVENT);//edit for UI thread
			}
		}
	}
}

/**
 * 0 locks the orientation currently shown; any other value restores the orientation requested at
 * launch.
 */
public void EnableDynamicRotate(int nEnable)
{
	if(nEnable == 0)
	{
		switch(getResources().getConfiguration().orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:				
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
				
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
				
			default:
				break;
		}
	}
	else
	{
		setRequestedOrientation(m_iDefaultOrientation);
	}
}

/**
 * Replaces the view's bitmap with an RGB_565 one for the new size; the engine keeps the old one
 * until the navi thread handles MESSAGE_ID_ROTATE_EVENT and calls SetVideoInfo.
 */
public void changeScreenOrientation()
{
  getWindowManager().getDefaultDisplay().getMetrics(dm);
 
  int iBrideraViewWidth = dm.widthPixels;
    int iBrideRaViewHeight = dm.heightPixels - GetStatusBarHeight(dm.densityDpi);
    
    m_View.mBitmap = Bitmap.createBitmap(iBrideraViewWidth, iBrideRaViewHeight, Bitmap.Config.RGB_565);
}

//add for LightLevel
public void SetLightLevel(int level)
{
	// If the system brightness setting is missing, bright stays 0, and levels 1 to 5 then all give
	// brightness 0.
	float bright = 0;

	try {
		bright = android.provider.Settings.System.getInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS);
	} catch (Settings.SettingNotFoundException e) 
	{
		;
	}

	android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
	
	switch(level){
	case 0:
		// Levels scale the system brightness (0 to 255) into the window's 0 to 1 range: level 3
		// with system value 200 gives 120/255, about 0.47, while level 0 is fixed at 1/255.
		lp.screenBrightness = 1.0f / 255;
		break;
	
	case 1:
		lp.screenBrightness = (float)(bright * 0.2) / 255;
		break;
	
	case 2:
		lp.screenBrightness = (float)(bright * 0.4) / 255;
		break;
	
	case 3:
		lp.screenBrightness = (float)(bright * 0.6) / 255;
		break;
	
	case 4:
		lp.screenBrightness = (float)(bright * 0.8 / 255);
		break;

	case SCREEN_ON:
		lp.screenBrightness = bright/255;
		break;
		
	default:
		break;
	}

	
	// Applied even for an unknown level, which leaves the attributes unchanged.
	getWindow().setAttributes(lp);
}


/**
 * Maps a density to a status bar height and also stores it in StatusBarHeight for touch handling.
 */
private int GetStatusBarHeight(int densityDpi)
{
	int iStatusBarHeight;
	
	switch (densityDpi) {
	case DisplayMetrics.DENSITY_HIGH:
		Log.i("bridera", "DENSITY_HIGH");
		iStatusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
		break;
	case DisplayMetrics.DENSITY_MEDIUM:
		Log.i("bridera", "DENSITY_MEDIUM");
		iStatusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		break;
	case DisplayMetrics.DENSITY_LOW:
		Log.i("bridera", "DENSITY_LOW");
		iStatusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
		break;
		
	default:
		Log.i("bridera", "default");
		iStatusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
		break;
	}
	
	StatusBarHeight = iStatusBarHeight;
	
	return iStatusBarHeight;
}

/**
 * Each start makes a new Timer with its own background thread; the task only posts a message, so
 * NaviRefereshTimerHandle runs on the navi thread.
 */
public void NaviRefereshTimerStart(){

    NaviRefereshTimer = new Timer(); 
    TimerTask NaviRefereshTimerTask = new TimerTask() {
        @Override
        public void run() {
        	// The timers can fire before BrideraThread has created BrideraEventHandler. Those ticks
        	// are dropped instead of posted.
        	if(BrideraEventHandler != null){
        		BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_REFRESH_TIMER_EVENT);
        	}
        }
    };

    // no delay, every 100 ms
    NaviRefereshTimer.schedule(NaviRefereshTimerTask, 0, 100);
}

/**
 * A cancelled Timer can't be reused, so restarting goes through NaviRefereshTimerStart, which
 * makes a new one.
 */
public void NaviRefereshTimerStop(){
	if(NaviRefereshTimer != null){
		NaviRefereshTimer.cancel();
	}
}

public void NaviTimerTimerStart(){
	NaviTimerTimer = new Timer(); 
	TimerTask NaviTimerTimerTask = new TimerTask() {
        @Override
        public void run() {
        	if(BrideraEventHandler != null){
        		BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_TIMER_TIMER_EVENT);
        	}
        }
    };

    // no delay, every 1000 ms
    NaviTimerTimer.schedule(NaviTimerTimerTask, 0, 1000);
}

public void NaviTimerTimerStop(){
	if(NaviTimerTimer != null){
		NaviTimerTimer.cancel();
	}
}

/**
 * Same pattern as the refresh timer, posting MESSAGE_ID_VOICE_TIMER_EVENT.
 */
public void NaviVoiceTimerStart(){
	NaviVoiceTimer = new Timer(); 
	TimerTask NaviVoiceTimerTask = new TimerTask() {
        @Override
        public void run() {
        	if(BrideraEventHandler != null){
        		BrideraEventHandler.sendEmptyMessage(MESSAGE_ID_VOICE_TIMER_EVENT);
        	}
        }
    };

    // no delay, every 1000 ms
    NaviVoiceTimer.schedule(NaviVoiceTimerTask, 0, 1000);
}

/**
 * cancel stops future ticks; a message already posted is still handled by the navi thread.
 */
public void NaviVoiceTimerStop(){
	if(NaviVoiceTimer != null){
		NaviVoiceTimer.cancel();
	}
}	
 
}
