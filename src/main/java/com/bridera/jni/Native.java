/*
 * Declares the static JNI bridge to the nativenavi library: Java code pushes input events, timer
 * ticks, battery state, GPS data and device identifiers into native code, and reads back values
 * such as the map data folder, the software version and licence or feature checks returned as
 * ints. The static block loads the library when the class is initialized, so it is in place before
 * any of these methods runs.
 */
package com.bridera.jni;

import android.graphics.Bitmap;

/**
 * Final and without instance members, so it is only used through its static methods.
 */
public final class Native {

	//Base
	public native static void InitJavaVMEnv(Object activity);
	public native static void RotateEventHandle(int rotation);
	public native static void SetVideoInfo(Bitmap videoBitmap);
	public native static void SetBatInfo(int level, int scale, int status, int health, int voltage);
	public native static void BrideraDispatchKeyEvent(int action, int keyCode);
	public native static void BrideraDispatchMotionEvent(int action, int x, int y);

	//Timer
	public native static void NaviTimerTimerHandle();
	public native static void NaviVoiceTimerHandle();
	public native static void NaviRefereshTimerHandle();

	//GPS
	public native static void BrideraGpsCallback(String strSatellites, int nayMode);

	public native static void BrideraSetSatelliteNumCallback(int satellite_num);
	public native static void BrideraSetSatellitesDataCallback(int satellite_index, int prn, float snr, float elevation, float azimuth);
	public native static void BrideraSetSatelliteGSANumCallback(int number);
	public native static void BrideraSetSatellitesGSADataCallback(int satellite_index, int satellite_id);
	public native static void BrideraSetLocationDataCallback(int type, double latitude, double longitude, long utc_time, int hdop, int loc_status, float speed, float bearing, double altitude);
	public native static void BrideraResetSatellitesData();
	public native static void SetSN(String sn);

	// Main
	public native static void SetSDCardPath(String strPath);
	public native static void SetPackageName(String strPkgName);
	public native static String GetCustomerID();
	/**
	 * ResourceManager builds its UI string file paths and download targets under the folder this
	 * returns.
	 */
	public native static String GetMapDataFolder();
	public native static String GetSoftwareVersion();
	public native static int IsLicenceExist();
	public native static int IsLicenceValid();
	public native static int BrideraIsAlocationSupport();
	public native static long BrideraGetCurTime();
	public native static int BrideraIsTTSSupport();
	public native static int NaviHttpHandle(int ret);
	public native static void SetIMEI(String strIMEI);
	public native static void SetMAC(String strMac);
	public native static void InputCallBack(String strSerial, int result);
	public native static void InputCallBackCancel();
	public native static int BrideraEngineInit();
	public native static void PopUpWindowCallback();
	public native static int BrideraSetXYFromALocation(int type, double longitude, double latitude, int precision);

	static {
		// On Android the name resolves to libnativenavi.so; if it cannot be loaded, class
		// initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("nativenavi");
	}

}
