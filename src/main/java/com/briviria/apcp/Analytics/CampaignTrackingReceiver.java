package com.briviria.apcp.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * CampaignTrackingReceiver implements a broadcastreceiver that is called whenever PlayStore receives an appInstall Notification.
 * The Broadcast Receiver would be called after a Play Store Install event only if the main Application that uses APCP for the
 * Core BriviRia Promotion functionality also specifies this receiver in its own AndroidManifest.xml file as follows:
 *
 * <receiver android:name="com.briviria.apcp.Analytics.CampaignTrackingReceiver" android:exported="true">
 *          <intent-filter>
 *              <action android:name="com.android.vending.INSTALL_REFERRER" />
 *          </intent-filter>
 *   </receiver>
 *
 *   The Campaign Tracking Receiver receives the referrer string from Play Store as part of the
 *   INSTALL_REFERRER action and stores it in the private file "apcpInstallData".
 */

public final class CampaignTrackingReceiver extends BroadcastReceiver {

    static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
    static final String CAMPAIGN_KEY  = "referrer";
	
    @Override
    public void onReceive(Context context, Intent intent) {
       try {
            String referrerString = intent.getStringExtra(CAMPAIGN_KEY);
            Log.i("APCPromo", "Receiver Received: " + referrerString);

            // A missing "referrer" extra gives null here, so getBytes throws before the file is
            // opened and the catch below handles it. The bytes use the platform default charset.
            byte[] referrerBytes = referrerString.getBytes();

            //Store the referrer string.
            FileOutputStream fos = context.openFileOutput("apcpInstallData", Context.MODE_PRIVATE);
            try {
                fos.write(referrerBytes);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e)
        {
           // Every failure is only logged, so onReceive always returns normally to the broadcast.
           Log.e("APCPromo",
                   "CampaignTrackingReceiver::Error storing install campaign." + e);
       }
    }
}
