package com.briviria.apcp.properties;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.briviria.apcp.IAPCPromoListener;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * ClientProperties.java
 * 
 * A repository of client properties, mostly developer-provided, and general
 * app context information.
 * 
 */

public class ClientProperties {
	private static String _gameId = "";
	private static String _customId = "";
	private static String _customLang = "";
	private static String _sessionToken = "";
	private static WeakReference<Activity> _activity;
	private static Context _applicationContext;
	private static IAPCPromoListener _listener;
	private static String _deepLinkData = "";
	private static List<String> _specialLocations = new ArrayList<String>();
	
	private static Boolean _screenOrientationDone = false;
	private static Boolean _isSupportPortrait = false;
	private static Boolean _isSupportLandscape = false;
	private static Boolean _isAutoCacheInterstitial = true;
	private static Boolean _isAutoCacheMoreGame = true;
	private static Boolean _isMoreGameCachedOnStartOnly = true;
	
	private static long _endTimer = 0;
	/**
	 * 5 minutes is 300000 ms.
	 */
	private static long _timeoutMillis = 5*60*1000;
	
	/**
	 * Gets current activity.
	 * 
	 * @return Activity
	 */
	public static Activity getActivity() {
		// Throws if setActivity was never called. Returns null once the activity has been
		// collected.
		return _activity.get();
	}
	
	/**
	 * Sets context activity for later retrieval. Use weak reference
	 * so that it does not leak.
	 * 
	 * @param activity
	 */
	public static void setActivity(Activity activity) {
		// Only the first call, or a prior setPossibleOrientation, decides the orientation flags.
		// Later activities only replace the reference.
		_activity = new WeakReference<Activity>(activity);
		
		/**
		 * Determine which orientations are possible from the activity's requested orientation.
		 */
		if (!_screenOrientationDone) {
			int o = activity.getRequestedOrientation();
			DeviceLog.debug("Orientation: " + o);
			// Values not listed, such as SCREEN_ORIENTATION_UNSET, leave both flags false.
			// Detection only ever sets flags to true.
			switch (o) {
				case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				case ActivityInfo.SCREEN_ORIENTATION_USER:
				case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
				case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
				case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
				case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
					_isSupportPortrait = true;
					_isSupportLandscape = true;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
					_isSupportLandscape = true;
					break;
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
					_isSupportPortrait = true;
					break;
			}
			_screenOrientationDone = true;
		}
	}
	
	/**
	 * Sets possible orientation manually in case the automation is off
	 * true = Supported
	 * false = Not Supported
	 * 
	 * @param portrait
	 * @param landscape
	 */
	public static void setPossibleOrientation(boolean portrait, boolean landscape) {
		// Marks orientation as decided, so a later setActivity will not overwrite these values.
		_isSupportPortrait = portrait;
		_isSupportLandscape = landscape;
		_screenOrientationDone = true;
	}
	
	/**
	 * Determines whether or not the app supports portrait orientation
	 * @return Boolean
	 */
	public static Boolean isSupportPortrait() {
		return _isSupportPortrait;
	}
	
	/**
	 * Determines whether or not the app supports landscape orientation
	 * @return Boolean
	 */
	public static Boolean isSupportLandscape() {
		return _isSupportLandscape;
	}
	
	/**
	 * Gets the application context.
	 * @return Context
	 */
	public static Context getApplicationContext() {
		return _applicationContext;
	}
	
	/**
	 * Sets the context for later retrieval.
	 * @param ctx
	 */
	public static void setApplicationContext(Context ctx) {
		_applicationContext = ctx;
	}
	
	/**
	 * Get event listener for callbacks.
	 * @return IAPCPromoListener
	 */
	public static IAPCPromoListener getListener(){
		return _listener;
	}
	
	/**
	 * Set event listener to handler callbacks.
	 * @param listener implementation of the APCPromoListener interface
	 */
	public static void setListener(IAPCPromoListener listener){
		_listener = listener;
	}
	
	/**
	 * Retrieves the developer-provided game ID for a particular game.
	 * @return String
	 */
	public static String getGameId() {
		return _gameId;
	}
	
	/**
	 * Sets the game ID.
	 * @param gameId
	 */
	public static void setGameId(String gameId) {
		_gameId = gameId;
	}
	
	/**
	 * Retrieves the developer-provided custom User ID for a particular user or account.
	 * @return String
	 */
	public static String getCustomId() {
		return _customId;
	}
	
	/**
	 * Sets custom ID.
	 * @param customId
	 */
	public static void setCustomId(String customId) {
		_customId = customId;
	}
	
	/**
	 * Retrieves set language
	 * @return String
	 */
	public static String getCustomLang() {
		return _customLang;
	}
	
	/**
	 * Sets language
	 * @param customLang
	 */
	public static void setCustomLang(String customLang) {
		_customLang = customLang;
	}
	
	/**
	 * Sets MoreGame cache
	 * @param enable
	 */
	public static void setMoreGameCachedOnStartOnly(boolean enable) {
		_isMoreGameCachedOnStartOnly = enable;
	}
	
	/**
	 * Retrieves MoreGame cache
	 * @return Boolean
	 */
	public static boolean isMoreGameCachedOnStartOnly() {
		return _isMoreGameCachedOnStartOnly;
	}
	
	/**
	 * Sets Session Token
	 * @param token
	 */
	public static void setSessionToken(String token) {
		_sessionToken = token;
	}
	
	/**
	 * Retrieves Session Token
	 * @return String
	 */
	public static String getSessionToken() {
		return _sessionToken;
	}
	
	/**
	 * Sets interstitial as auto cache or not
	 * @param autoCache
	 */
	public static void setAutoCacheInterstitial(boolean autoCache) {
		_isAutoCacheInterstitial = autoCache;
	}
	
	/**
	 * Get setting
	 * @return Boolean
	 */
	public static boolean isAutoCacheInterstitial() {
		return _isAutoCacheInterstitial;
	}
	
	/**
	 * Sets moregame as auto cache or not
	 * @param autoCache
	 */
	public static void setAutoCacheMoreGame(boolean autoCache) {
		_isAutoCacheMoreGame = autoCache;
	}
    
	/**
	 * Get setting
	 * @return Boolean
	 */
	public static boolean isAutoCacheMoreGame() {
		return _isAutoCacheMoreGame;
	}
	
	/**
	 * Sets deep link data
	 * @param deepLinkData
	 */
	public static void setDeepLinkData(String deepLinkData) {
		_deepLinkData = deepLinkData;
	}
	
	/**
	 * Gets deep link data
	 * @return deepLinkData
	 */
	public static String getDeepLinkData() {
		return _deepLinkData;
	}
	
	/**
	 * Gets install referrer
	 * @return String
	 */
	public static String getInstallReferrer() {
		if (_applicationContext == null)
			return "";
        // Returns "" when there is no context or the file cannot be read. Line breaks in the file
        // are dropped by readFile.
        File apcpIdFile = new File(_applicationContext.getFilesDir() + "/apcpInstallData");
        String  result = Utilities.readFile(apcpIdFile);
        if (result != null)
        	return result;
        else
        	return "";
	}
	
	/**
	 * Gets the application's versionName in the manifest.
	 * 
	 * @return String
	 */
	public static String getAppVersion() {
		// Requires setApplicationContext to have been called. Returns null if the package lookup
		// fails.
		String packageName = getApplicationContext().getPackageName();
		PackageManager manager = getApplicationContext().getPackageManager();
		String result = null;
		
		try {
			PackageInfo info = manager.getPackageInfo(packageName, 0);
			result = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DeviceLog.exception("Error getting package info", e);
		}
		
		return result;
	}
	
	/**
	 * Sets special locations
	 * @param locations
	 */
	public static void setSpecialLocations(List<String> locations) {
		// Keeps the caller's list itself, so later changes to it are seen here. A null list throws
		// on the size call below.
		_specialLocations = locations;
		DeviceLog.debug("special Location Length: " + _specialLocations.size());
	}
	
	/**
	 * Finds special location in the list
	 * @param location
	 */
	public static Boolean isSpecialLocationContains(String location) {
		return _specialLocations.contains(location);
	}
	
	/**
	 * Is Consent Dialog accepted
	 * @return boolean
	 */
	public static Boolean isConsentGiven() {
	    // Requires the application context. The preferences file is named after the package.
	    // Consent is false until it has been stored.
	    SharedPreferences sp = _applicationContext.getSharedPreferences(_applicationContext.getPackageName() + "APCP_Pref", Context.MODE_PRIVATE);
	    return sp.getBoolean("konsent", false);
	}
	
	/**
	 * Change consent value
	 * @param isGiven
	 */
	public static void setConsent(Boolean isGiven) {
		SharedPreferences sp = _applicationContext.getSharedPreferences(_applicationContext.getPackageName() + "APCP_Pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("konsent", isGiven);
		// commit writes synchronously, so isConsentGiven sees the value right away.
		e.commit();
	}
	
	/**
	 * Sets Session end after timeout timer
	 */
	public static void setSessionEndTimer() {
		// Wall-clock milliseconds. getSessionEndTimer returns 0 until this is first called.
		_endTimer = System.currentTimeMillis();
	}
	
	/**
	 * Gets Session end after timer
	 * @return endTime
	 */
	public static long getSessionEndTimer() {
		return _endTimer;
	}
	
	/**
	 * Sets Timeout time before session automatically end
	 * @param minutes
	 */
	public static void setTimeoutMinutes(long minutes) {
		DeviceLog.debug("setTimeoutMinutes: " + minutes);
		// For example, 5 minutes becomes 300000 ms. Zero or a negative value gives a timeout of
		// zero or less.
		_timeoutMillis = minutes * 60 * 1000;
	}
	
	/**
	 * Gets current Timeout in milliseconds
	 * @return timeoutMillis
	 */
	public static long getTimeoutMillis() {
		return _timeoutMillis;
	}
}
