package com.bridera.navi;

/**
 * Constants shared by the app; interface fields are implicitly public static final.
 */
public interface Config {

	/**
	 * The folder of this application for storing map data.
	 */
	String mapdataFolder = ".BrideraMapData";

	/**
	 * The folder specifically designed for storing strings
	 */
	String stringsFolder = "UI";
	
	/**
	 * The name pattern for the .dat file
	 */
	String stringsFile = "strings%1$s.dat";
	
	String maps_profile_url = "http://maps.example/maps/";
	
	/**
	 * The ID of the notification
	 */
	int app_notification_id = 1;

	/**
	 * Preference key for whether to show the tip box
	 */
	String showTipOption = "is_show_tip";
	
	/**
	 * Preference settings
	 */
	String preference = "sunaviprefs";

	/**
	 * Notify period
	 */
	long NOTIFY_PERIOD = 3000;

	/**
	 * 8192 bytes, that is, 8 KiB.
	 */
	int DEFAULT_BUFFER_SIZE = 8192;

}
