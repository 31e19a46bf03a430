/*
 * Runs the startup checks behind a splash screen and then routes the user to the next screen.
 * onResume starts a background thread that checks the map data folder, waits for the profile,
 * moves folders into place, offers an app upgrade, and then checks the primary map files and map
 * updates. Each step reports to uihandler, which alone touches views and starts the next activity.
 * During an upgrade the thread blocks on waitForUpgrade while the dialog, the cancel button and
 * onNotify decide the outcome. exit makes the handler ignore everything after the first
 * navigation.
 */
package com.bridera.ngmnav;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.R;
import com.bridera.download.DownloadWorker;
import com.bridera.download.DownloadWorkerListener;
import com.bridera.download.MapPackage;
import com.bridera.download.ProfileManager;
import com.bridera.download.ResourceManager;
import com.bridera.jni.Native;
import com.bridera.navi.AcitvationDialogAcitvity;
import com.bridera.navi.BasicActivity;
import com.bridera.navi.MapsActivity;
import com.bridera.navi.NaviApplication;
import com.bridera.utility.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class SplashActivity extends BasicActivity implements DownloadWorkerListener {

	/**
	 * Minimum time in ms, counted from startTime, that the startup thread stays alive.
	 */
	private final int SPLASH_DISPLAY_TIME = 3000;
	/**
	 * Message codes for uihandler's switch, where only their distinctness matters. SPLASH_STAY
	 * updates the status text from msg.obj.
	 */
	private static final int SPLASH_STAY = 0;
	private static final int SPLASH_OPEN_DOWNLOADER = 2;
	private static final int SPLASH_OPEN_NAVIGATION = 4;
	private static final int SPLASH_UPGRADE = 8;
	private static final int SPLASH_INSTALL = 16;
	private static final int SPLASH_READY = 32;
	
	/**
	 * Set in onResume each time a new startup thread is created.
	 */
	private long startTime = 0;
	private TextView text = null;
	private Button cancelDownloadButton = null;
	private ProfileManager profile = null;
	private ResourceManager resource = null;
	/**
	 * Polled by the startup thread. It is cleared by the cancel button, by the dialog's No button
	 * or its cancelling, by a failed download, or by the install, and that lets startup continue.
	 * Both flags are set on one thread and read on another.
	 */
	private volatile boolean waitForUpgrade = true;
	private volatile boolean exit = false;
	/**
	 * Kept so that onResume can tell whether a check is still running.
	 */
	private Thread startup = null;
	
	/**
	 * The single active apk download. It is non-null only between startDownloadApk and completion
	 * or cancellation, which lets startDownloadApk refuse to start a second one.
	 */
	private DownloadWorker worker = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
    	super.onCreate(savedInstanceState);

    	setContentView(R.layout.splash);

    	text = (TextView)findViewById(R.id.splashTextView);
		
    	cancelDownloadButton = (Button)findViewById(R.id.cancelDownload);
    	cancelDownloadButton.setOnClickListener(cancelListener);
    	
    	// Hidden until a download is started from the upgrade dialog.
    	cancelDownloadButton.setVisibility(View.GONE);
    	
		profile = ProfileManager.getInstance(this);
		resource = ResourceManager.getInstance();
		
		setupImage();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(getClass().getSimpleName(), "onConfigurationChanged");
		
		setupImage();
	}
	
	/**
	 * Runs on the main thread, so every view update and activity start requested by the startup
	 * thread goes through these messages.
	 */
	private Handler uihandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.v(SplashActivity.class.getSimpleName(), "Got message: " + msg.toString());
			
			super.handleMessage(msg);
			
			// Once a navigation, install or exitApplication has set exit, queued status messages
			// and later navigations are dropped, so this handler calls finish at most once.
			if (exit == false) {
				switch(msg.what) {
				case SPLASH_STAY:
					// A null text leaves the status line unchanged.
					if (msg.obj != null)
						text.setText((String)msg.obj);
					break;
				case SPLASH_OPEN_DOWNLOADER:
					exit = true;
					Intent intent = new Intent(SplashActivity.this, MapsActivity.class);
			        startActivity(intent);
		    		finish();
					break;
				case SPLASH_OPEN_NAVIGATION:
					exit = true;
					intent = new Intent(SplashActivity.this, AcitvationDialogAcitvity.class);
			        startActivity(intent);
		    		finish();
					break;
				case SPLASH_READY:
					exit = true;
					intent = new Intent(SplashActivity.this, EntryActivity.class);
			        startActivity(intent);
		    		finish();
					break;
				case SPLASH_UPGRADE:
					showUpgradeDialog((String)msg.obj);
					break;
				case SPLASH_INSTALL:
					exit = true;
					// Also clears the wait so the startup thread leaves its loop. It then still
					// sends its own navigation message, which the handler ignores because exit is
					// set.
					waitForUpgrade = false;
					String apk = (String)msg.obj;
					Log.d(SplashActivity.class.getSimpleName(), "Install apk: " + apk);
					intent = new Intent(Intent.ACTION_VIEW);
			        // Hands the archive at the path in msg.obj to the system package installer
			        // through ACTION_VIEW with the apk MIME type.
			        intent.setDataAndType(Uri.fromFile(new File(apk)),
			        					  "application/vnd.android.package-archive");
			        startActivity(intent);
		    		finish();
		    		break;
				default:
					Log.e(getClass().getSimpleName(), "Invalid message: " + msg.toString());
				}
			}
		}
		
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener () {

		@Override
		public void onClick(View view) {
			// Cancels only when both an apk entry and a running worker exist. Either way it clears
			// waitForUpgrade and hides the button, so startup always resumes after a tap.
			MapPackage apk = profile.getApk();
			
			if (apk != null && worker != null) {
				Log.d(MapsActivity.class.getSimpleName(), "Click to cancel apk: " + apk.name);
				
				text.setText(String.format(resource.getString(SplashActivity.this,
						R.string.msg_download_cancelled, "msg_download_cancelled"),
						apk.name));
				
				cancelDownloadApk();
			}
			else {
				Log.e(MapsActivity.class.getSimpleName(),
						"Invalid program status: apk = " + apk + ", worker = " + worker);
			}	
			
            waitForUpgrade = false;
            cancelDownloadButton.setVisibility(View.GONE);
		}
		
	};
	
    @Override
    public void onNotify(DownloadWorker task) {
		// Only notifications from the current worker are handled; any other task is unregistered
		// and cancelled.
		MapPackage apk = profile.getApk();
		
		if (apk != null && task == worker) {
			Message msg;
			
			if (apk.complete) {
				String path = null;
				// A finished download counts only when every byte arrived and the package lists at
				// least one file. The installer path is the first file's target under the map data
				// folder.
				if (apk.completeBytes == apk.bytes && apk.files != null && apk.files.length > 0) {
					path = Native.GetMapDataFolder() + File.separatorChar + apk.files[0].target;
				}
				
				if (path != null && isVerifiedApk(path)) {
					msg = uihandler.obtainMessage(SPLASH_INSTALL, path);
				}
				else {
					msg = uihandler.obtainMessage(SPLASH_STAY,
							String.format(resource.getString(SplashActivity.this, R.string.msg_download_fail, "msg_download_fail"),
							apk.name));
					
					// A failed or unverified download ends the wait, so startup continues with the
					// installed version.
					waitForUpgrade = false;
				}
			}
			else {
				// Progress percent: with bytes 1000 and completeBytes 250 the text shows 25%. When
				// bytes is 0, or completeBytes already reaches bytes, it shows 100, which also
				// avoids dividing by zero.
				long complete = 100;
				if (apk.bytes > 0 && apk.completeBytes < apk.bytes) {
					complete = apk.completeBytes * 100 / apk.bytes;
				}
				
				msg = uihandler.obtainMessage(SPLASH_STAY,
						String.format(resource.getString(SplashActivity.this, R.string.msg_download_start, "msg_download_start"),
						apk.name + " (" + complete + "%)"));
			}
			
			uihandler.sendMessage(msg);
			
			// After the last notification the listener is dropped and worker is cleared, so the
			// cancel button finds no running download.
			if (task.isComplete()) {
				worker.unregisterListener(this);
				worker = null;
			}
		}
		else {
			Log.e(getClass().getSimpleName(),
					"Invalid program status, got notify when apk = " + apk);
			
			task.unregisterListener(this);
			task.cancel();
		}
	}
    
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// A resume while the start-up check runs, after the home key say, lets that one go on.
    	if (startup != null && startup.isAlive()) {
    		return;
    	}
    	
    	startTime = System.currentTimeMillis();
    	
    	// Ready to start
    	startup = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Reset here because an earlier run or exitApplication may have left it set,
					// which would mute the handler.
					exit = false;
					
					// Check root folder
					checkRootFolder();
					
					// Polls every 100 ms and returns early if exit is set, as exitApplication does
					// when the root folder is missing.
					while(profile.isInitialized() == false) {
						if (exit)
							return;
						
						Thread.sleep(100);
					}
					
					// Fix NGM SDcard problem
					fixNgmSDcardProblem();
					
					// wait/check APK update before start
					waitForUpgrade = true;
					
					// The flag is raised before the check, so a quick answer from the dialog
					// cannot be overwritten. When checkApkUpgrade returns false no dialog was
					// posted, and the loop is skipped.
					if (checkApkUpgrade()) {
		    			// wait for upgrade complete
		    			while (waitForUpgrade) {
		    				Thread.sleep(500);
		    			}
		    		}
		    		
		    		// Because of the short-circuit ||, a failing primary-file check skips
		    		// checkMapUpdate, so its status text is never posted. Either failure sends the
		    		// user to the downloader.
		    		if (checkPrimaryFiles() == false || checkMapUpdate()) {
		    			uihandler.sendEmptyMessage(SPLASH_OPEN_DOWNLOADER);
		    		}
		    		else {
		    			uihandler.sendEmptyMessage(SPLASH_READY);
		    		}
		    		
		    		// Keeps the thread alive until SPLASH_DISPLAY_TIME has passed since startTime,
		    		// so a resume inside that window does not start a second run.
		    		while ((System.currentTimeMillis() - startTime) < SPLASH_DISPLAY_TIME) {
		    			Thread.sleep(200);
		    		}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
    	startup.start();
    }
    
    /**
     * Called from onCreate and on each configuration change. Portrait uses splash_v and every
     * other orientation uses splash_h.
     */
    private void setupImage() {
    	Configuration config = getResources().getConfiguration();
    	
    	View background = findViewById(R.id.splashLayout);
    	
    	if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		background.setBackgroundResource(R.drawable.splash_v);
    	}
    	else {   		
        	background.setBackgroundResource(R.drawable.splash_h);
    	}
    }
    
    private void checkRootFolder() {
    	
    	Log.v(getClass().getSimpleName(), "Checking root folder");
    	
		NaviApplication app = (NaviApplication)getApplication();
		// A missing root folder ends startup through exitApplication; otherwise the status line
		// shows the data folder path.
		if (app.isRootFolderExists()) {
			String folder = Native.GetMapDataFolder();
			Message msg = uihandler.obtainMessage(SPLASH_STAY,
					String.format(resource.getString(SplashActivity.this, R.string.msg_check_pass, "msg_check_pass"), folder));
			uihandler.sendMessage(msg);
		}
		else {
			exitApplication();
		}
    }
    
    /**
     * Returns true only when an apk entry exists and its tag is above the installed versionCode,
     * after posting the upgrade prompt. For example, tag 12 against versionCode 10 prompts, while
     * tag 10 does not. If the package lookup fails, versionCode stays 0, so any positive tag
     * prompts.
     */
    private boolean checkApkUpgrade() {
    	boolean retVal = true;
    	
    	MapPackage apk = profile.getApk();
    	if (apk != null) {
    		String versionName = "";
    		int versionCode = 0;
    		
    		try {
    			PackageManager pm = getPackageManager();
    			PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
    			
    			if (info != null) {
    				versionName = info.versionName;
    				versionCode = info.versionCode;
                	Log.d(getClass().getSimpleName(),
                			getPackageName() + " versionName = " + versionName +
                			", versionCode = " + versionCode);
    			}
    		}  
    		catch (PackageManager.NameNotFoundException e) {  
                 e.printStackTrace();  
    		}
    		
    		if (apk.tag > versionCode) {
    			Message msg = uihandler.obtainMessage(SPLASH_UPGRADE, apk.name);
    			uihandler.sendMessage(msg);
    		}
    		else {
    			Message msg = uihandler.obtainMessage(SPLASH_STAY,
    					String.format(resource.getString(SplashActivity.this, R.string.msg_check_newest, "msg_check_newest"), versionName));
    			uihandler.sendMessage(msg);
    			
    			retVal = false;
    		}
    	}
    	else {
    		retVal = false;
    	}
    	
    	return retVal;
    }
    
    /**
     * Returns false when no primary package is known, which is shown as a network failure, or when
     * its map files are missing. The status text is posted in every case.
     */
    private boolean checkPrimaryFiles() {
    	boolean retVal = true;
    	String text;
    	
    	MapPackage map = profile.getPrimary();
    	if (map != null) {
    		if (profile.isMapExists(map)) {
    			text = String.format(resource.getString(SplashActivity.this, R.string.msg_check_pass, "msg_check_pass"), map.name);
    		}
    		else {
    			text = String.format(resource.getString(SplashActivity.this, R.string.msg_check_fail, "msg_check_fail"), map.name);
    			
    			retVal = false;
    		}
    	}
    	else {
			text = String.format(resource.getString(SplashActivity.this, R.string.msg_network_fail, "msg_network_fail"));
			
			retVal = false;
    	}

		Message msg = uihandler.obtainMessage(SPLASH_STAY, text);
		uihandler.sendMessage(msg);
		
		return retVal;
    }
    
    /**
     * Returns true when the profile reports a map update, and the status line then reads as a
     * failed check of the map; otherwise it reads as passed and the method returns false.
     */
    private boolean checkMapUpdate() {
    	boolean retVal = true;
    	String text;
    	
    	if (profile.hasMapUpdate()) {
    		text = String.format(resource.getString(SplashActivity.this, R.string.msg_check_fail, "msg_check_fail"),
    				resource.getString(SplashActivity.this, R.string.msg_map, "msg_map"));
    	}
    	else {
 	        text = String.format(resource.getString(SplashActivity.this, R.string.msg_check_pass, "msg_check_pass"),
		        		resource.getString(SplashActivity.this, R.string.msg_map, "msg_map"));
    		
    		retVal = false;
    	}
    		
        Message msg = uihandler.obtainMessage(SPLASH_STAY, text);
        uihandler.sendMessage(msg);
		
		return retVal;
    }
    
    /**
     * Accepts a path only if, after canonicalization, it lies inside the map data folder. The
     * appended separator keeps a sibling folder from matching: for example, /sdcard/Data would
     * otherwise match /sdcard/DataX/a.apk. The archive must then declare this app's package name
     * and carry signatures equal to the installed app's. Either caught exception gives false.
     */
    private boolean isVerifiedApk(String path) {
    	try {
    		File base = new File(Native.GetMapDataFolder()).getCanonicalFile();
    		File file = new File(path).getCanonicalFile();
    		String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
    		if (!file.getPath().startsWith(prefix))
    			return false;
    		
    		PackageManager pm = getPackageManager();
    		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
    		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		if (archive == null || installed == null || archive.signatures == null || installed.signatures == null
    				|| !getPackageName().equals(archive.packageName))
    			return false;
    		
    		return Arrays.equals(archive.signatures, installed.signatures);
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    	catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Starts a worker only when none is running. A false return makes the Yes handler dismiss the
     * dialog and show a toast instead of showing the cancel button.
     */
    private boolean startDownloadApk(MapPackage apk) {
    	boolean retVal = true;
    	
    	if (apk != null && worker == null) {
    		Log.d(getClass().getSimpleName(), "Start download: " + apk.name + " from " + apk.url);
    		worker = new DownloadWorker(apk, null);
    		worker.registerListener(this);
    		worker.start();
    	}
    	else {
    		retVal = false;
    	}
    	
    	return retVal;
    }
    
    /**
     * Unregisters before cancelling, so onNotify is no longer registered with the cancelled
     * worker.
     */
    private boolean cancelDownloadApk() {
    	boolean retVal = true;
    	
    	if (worker != null) {
    		worker.unregisterListener(this);
    		worker.cancel();
    		worker = null;
    	}
    	else {
    		retVal = false;
    	}
    	
    	return retVal;
    }
    
    /**
     * Shows the upgrade prompt naming apk. Yes starts the download and shows the cancel button,
     * while No or cancelling the dialog clears waitForUpgrade so startup continues.
     */
    private void showUpgradeDialog(final String apk) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(android.R.string.dialog_alert_title);
    	builder.setIcon(android.R.drawable.ic_dialog_info);
    	
    	builder.setMessage(String.format(resource.getString(SplashActivity.this, R.string.msg_ask_upgrade, "msg_ask_upgrade"), apk));
    	
    	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			MapPackage apk = profile.getApk();
    			// The entry is read again from the profile, because the argument carries only the
    			// name.
    			if (apk != null && startDownloadApk(apk)) {
    				cancelDownloadButton.setVisibility(View.VISIBLE);
    			}
    			else {
    				dialog.dismiss();

    				Toast.makeText(getApplicationContext(),
    						String.format(resource.getString(SplashActivity.this, R.string.msg_download_fail, "msg_download_fail"),
    								(apk != null) ? apk.name : "apk"),
    								Toast.LENGTH_SHORT).show();
    			}
    		}
    	});
    	
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
            	Log.d(SplashActivity.class.getSimpleName(), "User clicked cancel upgrading button.");
            	waitForUpgrade = false;
            	dialog.dismiss();
            }
        });
        // Back or a touch outside the dialog declines, as No does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
            	waitForUpgrade = false;
            }
        });
        
    	Dialog dialog = builder.create();
    	
    	dialog.setOwnerActivity(this);
		setDialog(dialog);

    	dialog.show();
    }
    
    /**
     * Setting exit before finish makes the handler drop pending status and navigation messages and
     * stops the startup thread's profile wait.
     */
    private void exitApplication() {
    	Log.d(getClass().getSimpleName(), "Exit application");
    	
    	exit = true;
    	
    	// Called on the startup thread: the toast needs the UI thread's looper.
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SplashActivity.this,
						String.format(resource.getString(SplashActivity.this, R.string.msg_check_fail, "msg_check_fail"),
								".BrideraMapData"),
								Toast.LENGTH_SHORT).show();
				
				finish();
			}
		});
    }
    
    /**
     * When BRIDERA_TRACE.log is absent from the map data folder, moves eight named folders from
     * the external storage root into that folder. When the log exists, nothing is moved.
     */
    private void fixNgmSDcardProblem() {
    	String root = Native.GetMapDataFolder();
    	if (FileUtility.isExists(root + File.separator + "BRIDERA_TRACE.log", 0) == false) {
    		
    		Log.d(getClass().getSimpleName(), "Try to fix root-missing problem");
    		
    		File sd = Environment.getExternalStorageDirectory();
        	String sdpath = sd.getAbsolutePath();
        	
        	String[] folders = new String[] { "MAPS", "EXTRAMAP", "VOC", "UI", "DIYPOI", "POI", "TrackLog", "CONFIG" };
        	for (String folder : folders) {
        		FileUtility.move(sdpath + File.separator + folder,
        						  root + File.separator + folder,
        						  true);
        	}
    	}
    }
}
