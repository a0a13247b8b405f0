/*
 * Each init call resets the done flag and starts a named thread that asks AdvertisingIdClient for
 * the id. isAdvertisingIdDone turns true once that attempt ends, whether it worked or not, so a
 * caller must still handle a null id. Both fields are volatile, and the id is written before the
 * flag, so a thread that sees done also sees the id.
 */
package com.briviria.apcp.device;

import android.content.Context;

import com.briviria.apcp.log.DeviceLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the advertising id in the background; Google's client must not run on the UI thread.
 */
public class AdvertisingId {
    private static volatile String _advertisingTrackingId = null;
    private static volatile boolean _done = false;

    public static void init(final Context context) {
        _done = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _advertisingTrackingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    DeviceLog.exception("Couldn't get advertising id", e);
                }
                _done = true;
            }
        }, "APCPAdvertisingId").start();
    }

    public static boolean isAdvertisingIdDone() {
        return _done;
    }

    public static String getAdvertisingTrackingId() {
        return _advertisingTrackingId;
    }
}
