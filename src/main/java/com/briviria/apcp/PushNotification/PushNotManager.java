/*
 * updatePushToken sends the token right away once the SDK is initialized and otherwise keeps it as
 * pending. checkPushTokenUpdate sends the pending token once init is done. Only one token is
 * pending at a time, so a second call before init replaces the first. Both methods lock the
 * instance, so a token cannot be sent twice or lost between the two methods.
 */
package com.briviria.apcp.PushNotification;

import com.briviria.apcp.Operation.APCPOperationQueue;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the game's push token with the session token. A token given before the SDK is
 * initialized is kept and sent once init is done.
 */
public class PushNotManager {
    protected static PushNotManager mInstance = null;

    private String mPendingToken = null;

    public static synchronized PushNotManager getInstance() {
        if (mInstance == null) {
            mInstance = new PushNotManager();
        }
        return mInstance;
    }

    public synchronized void updatePushToken(String pushToken) {
        if (SdkProperties.isInitialized()) {
            // Clears an older pending token, so a later checkPushTokenUpdate cannot send it after
            // this newer one.
            mPendingToken = null;
            sendPushToken(pushToken);
        } else {
            DeviceLog.debug("Push token kept until init is done");
            mPendingToken = pushToken;
        }
    }

    public synchronized void checkPushTokenUpdate() {
        if (mPendingToken != null && SdkProperties.isInitialized()) {
            sendPushToken(mPendingToken);
            // Cleared after sending, so later checks send nothing until a new token is kept.
            mPendingToken = null;
        }
    }

    private void sendPushToken(String pushToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("gameId", ClientProperties.getGameId());
            body.put("sessionToken", ClientProperties.getSessionToken());
            body.put("pushToken", pushToken);
            APCPOperationQueue.addNewOperation(SdkProperties.getUpdateTokenUrl(), body.toString());
        } catch (JSONException e) {
            DeviceLog.exception("PushNotManager sendPushToken", e);
        }
    }
}
