/*
 * The constructor adds the init fields to the body the superclass already holds, which has the
 * game id and the current token. The superclass's makeRequest calls readData on a successful
 * answer. readData keeps the new session token for getSessionToken and passes the optional
 * settings to ClientProperties. A missing sessionToken makes the whole request fail as an invalid
 * answer.
 */
package com.briviria.apcp.requestcontent;

import com.briviria.apcp.device.Device;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The init request: describes the game, the device and the install, and gets a new session token.
 * Where the answer names them it also sets the session timeout, the special interstitial
 * locations and the deep link data.
 */
public class InitRequestContent extends SessionTokenRequestContent {
    private String mSessionToken;

    public InitRequestContent(String url) {
        super(url);
        putValue("customId", ClientProperties.getCustomId());
        String lang = ClientProperties.getCustomLang();
        // An empty or null custom language falls back to the device locale's toString, which uses
        // an underscore, e.g. "en_US".
        putValue("lang", lang != null && lang.length() > 0 ? lang : Locale.getDefault().toString());
        putValue("appVersion", ClientProperties.getAppVersion());
        putValue("sdkVersion", SdkProperties.getVersionName());
        putValue("osVersion", Device.getOsVersion());
        putValue("screenWidth", Device.getScreenWidth());
        putValue("screenHeight", Device.getScreenHeight());
        putValue("advertisingId", Device.getAdvertisingTrackingId());
        putValue("installReferrer", ClientProperties.getInstallReferrer());
    }

    @Override
    protected void readData(JSONObject data) throws JSONException {
        // getString throws when the token is absent, so makeRequest reports an invalid answer and
        // leaves getData null. None of the optional fields below is read then.
        mSessionToken = data.getString("sessionToken");
        if (data.has("sessionTimeout"))
            ClientProperties.setTimeoutMinutes(data.getLong("sessionTimeout"));
        // Settings are stored as they are read, so a non-string element here throws only after a
        // new timeout is already stored.
        if (data.has("specialLocations")) {
            JSONArray array = data.getJSONArray("specialLocations");
            List<String> locations = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
                locations.add(array.getString(i));
            ClientProperties.setSpecialLocations(locations);
        }
        if (data.has("deepLinkData"))
            ClientProperties.setDeepLinkData(data.getString("deepLinkData"));
    }

    public String getSessionToken() {
        return mSessionToken;
    }
}
