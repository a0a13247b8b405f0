/*
 * Static helpers that read device facts: the OS release, the advertising id held by AdvertisingId,
 * the display size and whether the active network is connected. The size and network helpers
 * depend on the application context stored in ClientProperties and return -1 or false when it has
 * not been set.
 */
package com.briviria.apcp.device;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

import com.briviria.apcp.properties.ClientProperties;

public class Device
{
	public static String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getAdvertisingTrackingId()
	{
		return AdvertisingId.getAdvertisingTrackingId();
	}

	public static int getScreenWidth()
	{
		if (ClientProperties.getApplicationContext() != null)
		{
			// getRealSize is only available from API 17, so older versions use the resource
			// display metrics instead.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return ClientProperties.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
			} else {
				Point point = new Point();
				// The window manager comes from the context checked above, so no activity is needed.
				((WindowManager) ClientProperties.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
				return point.x;
			}
		}
		else
		{
			return -1;
		}
	}

	public static int getScreenHeight()
	{
		if (ClientProperties.getApplicationContext() != null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return ClientProperties.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
			} else {
				Point point = new Point();
				((WindowManager) ClientProperties.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
				return point.y;
			}
		}
		else
		{
			return -1;
		}
	}

	public static boolean isActiveNetworkConnected()
	{
		// Stays false when there is no context, no connectivity service or no active network.
		boolean isConnected = false;
		if (ClientProperties.getApplicationContext() != null)
		{
			ConnectivityManager cm = (ConnectivityManager) ClientProperties.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null)
			{
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected())
				{
					isConnected = true;
				}
			}
		}
		return isConnected;
	}
}
