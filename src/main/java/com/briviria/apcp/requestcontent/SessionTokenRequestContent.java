/*
 * The constructor starts the body with gameId and sessionToken from ClientProperties. putValue
 * adds or overwrites fields, and makeRequest posts the body as JSON and sorts the answer into
 * either parsed data or an error message. Subclasses override readData to pull their fields; it
 * runs only for a 2xx answer without an "error" field.
 */
package com.briviria.apcp.requestcontent;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.request.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Posts a JSON body with the game id and the session token and reads the JSON answer.
 * getErrorMessage is null after a successful request and says what failed otherwise.
 */
public class SessionTokenRequestContent {
    private final String mUrl;
    private final JSONObject mBody = new JSONObject();
    private JSONObject mData;
    private String mErrorMessage;

    public SessionTokenRequestContent(String url) {
        mUrl = url;
        putValue("gameId", ClientProperties.getGameId());
        putValue("sessionToken", ClientProperties.getSessionToken());
    }

    /**
     * put replaces an existing key, so a subclass can overwrite the token, and a null value
     * removes the key. A value JSON rejects, such as NaN, is logged and the field left out.
     */
    public void putValue(String key, Object value) {
        try {
            mBody.put(key, value);
        } catch (JSONException e) {
            DeviceLog.exception("Request body: " + key, e);
        }
    }

    public void makeRequest() {
        // Clearing both lets the same object be sent again without the previous outcome mixing
        // into this one.
        mData = null;
        mErrorMessage = null;
        List<String> contentType = new ArrayList<String>();
        contentType.add("application/json; charset=utf-8");
        HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Content-Type", contentType);
        try {
            WebRequest request = new WebRequest(mUrl, "POST", headers);
            request.setBody(mBody.toString());
            String response = request.makeRequest();
            DeviceLog.debug(mUrl + " answered " + request.getResponseCode() + ": " + response);
            // Any status outside 200 to 299, e.g. 404, stops here with the status and body in the
            // message, before any JSON parsing.
            if (request.getResponseCode() < 200 || request.getResponseCode() >= 300) {
                mErrorMessage = "Request failed with status " + request.getResponseCode() + ": " + response;
                return;
            }
            JSONObject data = new JSONObject(response);
            // A 2xx answer carrying an "error" field is a failure too; its text becomes the
            // message and readData is not called.
            if (data.has("error")) {
                mErrorMessage = data.optString("error");
                return;
            }
            readData(data);
            // Set only after readData succeeded, so getData is null whenever getErrorMessage is
            // not.
            mData = data;
        } catch (JSONException e) {
            mErrorMessage = "Invalid answer: " + e.getMessage();
        } catch (Exception e) {
            // Anything else, such as an IOException from connecting or a timeout, is reported as a
            // connection error.
            mErrorMessage = "Connection error: " + e;
        }
    }

    /**
     * Reads what a request needs from a successful answer; a missing field throws.
     */
    protected void readData(JSONObject data) throws JSONException {
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public JSONObject getData() {
        return mData;
    }
}
