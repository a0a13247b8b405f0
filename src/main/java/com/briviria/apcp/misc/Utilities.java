/*
 * Static helpers shared across the SDK for posting work to the main thread, writing and reading
 * whole text files, opening a URL through the application context held in ClientProperties, and
 * turning JSON values into ints, colors, points and rects. The file and URL helpers catch their
 * own exceptions, log them, and report failure through their return value.
 */
package com.briviria.apcp.misc;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	public static void runOnUiThread (Runnable r) {
		runOnUiThread(r, 0);
	}
	
	public static void runOnUiThread (Runnable r, long delay) {
		// A new main-looper Handler is made on each call, so this can be called from any thread; a
		// delay of zero or less posts with no delay.
		Handler uiHandler = new Handler(Looper.getMainLooper());
		if (delay > 0)
			uiHandler.postDelayed(r, delay);
		else
			uiHandler.post(r);
	}
	
	/**
	 * Replaces the file's contents and returns false for a null file or any failure, including
	 * null data, since the whole write sits inside the try.
	 */
	public static boolean writeFile (File file, String data) {
		boolean result = false;
		if (file == null)
			return result;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(data.getBytes());
			fos.flush();
			result = true;
		}
		catch (Exception e) {
			DeviceLog.exception("Could not write file", e);
		}
		finally {
			try {
				if (fos != null)
					fos.close();
			}
			catch (Exception e) {
				DeviceLog.exception("Error closing FileOutputStream", e);
			}
		}
		if (result)
			DeviceLog.debug("Wrote file: " + file.getAbsolutePath());
		return result;
	}
	
	public static String readFile (File file) {
		String result = null;
		if (file == null)
			return result;
		if ( (file.exists()) && (file.canRead()) ) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			try {
				fileReader = new FileReader(file);
				reader = new BufferedReader(fileReader);
				String curLine;
				String temp = "";
				// Lines are joined without their line terminators, so a file holding "a" and "b"
				// on two lines yields "ab"; an empty file yields "", while a missing, unreadable
				// or failing file yields null.
				while ((curLine = reader.readLine()) != null) {
					temp += curLine;
				}
				result = temp;
			}
			catch (Exception e) {
				DeviceLog.exception("Problem reading file", e);
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					}
					catch (Exception e) {
						DeviceLog.exception("Couldn't close BufferedReader", e);
					}
				}
				if (fileReader != null) {
					try {
						fileReader.close();
					}
					catch (Exception e) {
						DeviceLog.exception("Couldn't close FileReader", e);
					}
				}
			}
		} else {
			DeviceLog.error("File did not exist or couldn't be read");
		}
		return result;
	}
	
	public static boolean openUrl(String url) {
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setData(Uri.parse(url));
	        // NEW_TASK is needed because the activity is started from the application context, not
	        // from an Activity.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        ClientProperties.getApplicationContext().startActivity(intent);

	        return true;
		}
		catch (Exception e) {
			DeviceLog.debug("Open Link Error: "+url);
			return false;
		}
	}
	
	public static int[] castJsonArraytoIntArray(JSONArray arr) {
		int[] int_arr = new int[4];
		// Exactly four entries are read, and a missing or non-integer entry becomes 0, so [10, 20]
		// gives {10, 20, 0, 0}.
		for (int i = 0; i < 4; i++) {
			try {
				int_arr[i] = arr.getInt(i);
			} catch (JSONException e) {
				DeviceLog.exception("Utilities JsonArrayToIntArray", e);
				int_arr[i] = 0;
			}
		}
		return int_arr;
	}
	
	public static int getColorFromArray(int[] arr) {
		// Expects {red, green, blue, alpha}; for example {255, 0, 0, 128} gives half-transparent
		// red.
		return Color.argb(arr[3], arr[0], arr[1], arr[2]);
	}
	
	public static  Point getPointFromJsonObject(JSONObject obj) throws JSONException {
		return  new Point(obj.getInt("x"), obj.getInt("y"));
	}
	
	public static Rect getRectFromJsonObject(JSONObject obj) throws JSONException {
		// The rect sits at the origin, so {"width": 320, "height": 50} gives Rect(0, 0, 320, 50).
		return new Rect(0, 0, obj.getInt("width"), obj.getInt("height"));
	}
}
