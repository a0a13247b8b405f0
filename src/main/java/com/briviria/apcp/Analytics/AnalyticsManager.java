/*
 * Each public sender builds its body through event(), which reads the session token at that moment
 * and adds the type and action, then adds its own keys. send serializes the body and hands the
 * string to APCPOperationQueue. Session end goes to the session end URL, and every other event
 * goes to the analytics URL.
 */
package com.briviria.apcp.Analytics;

import com.briviria.apcp.Operation.APCPOperationQueue;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the view, click and session end events and posts them, with the session token, through
 * the retrying operation queue.
 */
public class AnalyticsManager {
    public static void sendSessionEndEvent() {
        // Type and action are null here, so putOpt drops both keys and the body holds only the
        // session token.
        send(SdkProperties.getSessionEndUrl(), event(null, null));
    }

    public static void sendMoreGameViewEvent(String gameId) {
        send(SdkProperties.getAnalyticsUrl(), event("moregame", "view").put("gameId", gameId));
    }

    public static void sendMoreGameClickEvent(String gameId, String clickedGameId) {
        send(SdkProperties.getAnalyticsUrl(), event("moregame", "click").put("gameId", gameId).put("targetGameId", clickedGameId));
    }

    public static void sendInterstitialViewEvent(String gameId, String interstitialId, String locationKey) {
        send(SdkProperties.getAnalyticsUrl(), event("interstitial", "view").put("gameId", gameId)
                .put("interstitialId", interstitialId).put("location", locationKey));
    }

    public static void sendInterstitialClickEvent(String gameId, String interstitialId, String locationKey) {
        send(SdkProperties.getAnalyticsUrl(), event("interstitial", "click").put("gameId", gameId)
                .put("interstitialId", interstitialId).put("location", locationKey));
    }

    private static Event event(String type, String action) {
        return new Event().put("sessionToken", ClientProperties.getSessionToken()).put("type", type).put("event", action);
    }

    private static void send(String url, Event event) {
        APCPOperationQueue.addNewOperation(url, event.json.toString());
    }

    /**
     * A JSON body whose put can be chained; a null value leaves the key out.
     */
    private static class Event {
        final JSONObject json = new JSONObject();

        Event put(String key, String value) {
            try {
                json.putOpt(key, value);
            } catch (JSONException e) {
                // The failed key is only logged and put still returns this, so the chain goes on
                // and the event is queued without that key.
                DeviceLog.exception("AnalyticsManager event " + key, e);
            }
            return this;
        }
    }
}
