/*
 * Logs application lifecycle events and makes sure the map data folder exists on external storage
 * before the native layer uses it.
 */
package com.bridera.navi;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.bridera.jni.Native;
import com.bridera.utility.FileUtility;

import java.io.File;

public class NaviApplication extends Application {
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(this.getClass().getSimpleName(), "System config changed: " +
				newConfig.toString());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(this.getClass().getSimpleName(), "Start bridera application");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(this.getClass().getSimpleName(), "Terminate bridera application");
	}
	
	/**
	 * Returns true when external media is mounted and the folder reported by the native layer
	 * exists. Otherwise it creates the folder under the external storage root and passes that root
	 * to the native layer. When no media is available, it returns false without trying.
	 */
	public boolean isRootFolderExists() {
		boolean retVal = false;
		boolean isMediaAvailable = FileUtility.isExternalMediaAvailable();

		if(isMediaAvailable) {
			String folder = Native.GetMapDataFolder();
			File file = new File(folder);
			retVal = file.exists();

			if(!retVal) {
				File sd = Environment.getExternalStorageDirectory();
				String sdcard = sd.getPath();
				if(createRootFolder(sdcard)) {
					// Set only after the folder is in place, so the native layer never gets a root
					// that lacks its data folder.
					Native.SetSDCardPath(sdcard);
					retVal = true;
				}
			}
		}
		
		return retVal;		
	}
	
	/**
	 * Returns true when the folder already exists or mkdirs created it, and false for a null root
	 * or a failed creation. With root "/mnt/sdcard", the folder is "/mnt/sdcard/.BrideraMapData".
	 */
	private boolean createRootFolder(String sdcard) {
		boolean retVal = true;

		if(sdcard != null) {
			File file = new File(sdcard + File.separator + ".BrideraMapData");
			if (file.exists())
				Log.e(this.getClass().getSimpleName(), "Creating exists folder: "+ file.getPath());
			else {
				file.mkdirs();
				if(file.exists()) {
					Log.i(this.getClass().getSimpleName(), "Created folder: " +file.getPath());
				} else {
					Log.e(this.getClass().getSimpleName(), "Failed to create folder: "+ file.getPath());
					retVal = false;
				}
			}
		} else {
			Log.e(this.getClass().getSimpleName(), "Invalid parameter: sdcard = " + sdcard);
			retVal = false;
		}
		
		return retVal;
	}
}
