/*
 * A background service that restores a saved session from the app's private preferences and
 * reports that the session has ended. When the service is created it reads the session token and
 * the test-server flag. If a token is found, it copies both into the shared client and SDK
 * properties, marks the SDK as initialized and sends a session-end analytics event. A start intent
 * that carries no extras only stops the service.
 */
package com.briviria.apcp.Analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

public class SessionEndService extends Service {

    /**
     * Token read from preferences in onCreate, or null when none was stored under that key.
     */
    protected static String sessionToken;
    protected static Boolean testServer;
    public static final String TAG = "APCPPlugin";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand, Session Token: " + ClientProperties.getSessionToken());
        // An intent with no extras, or none at all as in a sticky restart, stops the service;
        // either way the superclass return value decides restart behaviour.
        if (intent == null || intent.getExtras() == null)
            stopSelf(startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The file name is the package name plus a fixed suffix, and the key strings are matched
        // exactly, so any change in spelling reads null or false.
        SharedPreferences apcpPref = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getPackageName() + "APCP_Pref", Context.MODE_PRIVATE);
        sessionToken = apcpPref.getString("apcpSessionT", null);
        testServer = apcpPref.getBoolean("apcpTEstServer", false);
        Log.d(TAG, "onCreate, Session Token: " + ClientProperties.getSessionToken());
        // The properties are set first and the event is sent last, so the event call finds the
        // restored token and server choice.
        if(sessionToken != null) {
            ClientProperties.setSessionToken(sessionToken);
            SdkProperties.setTestServer(testServer);
            SdkProperties.setInitialized(true);
            AnalyticsManager.sendSessionEndEvent();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only ever started.
        return null;
    }

}
