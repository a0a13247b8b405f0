/*
 * Parses one More Games entry from JSON and derives the ImageManager id and file name of its
 * banner from gameId.
 */
package com.briviria.apcp.MoreGames;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game of the More Games list.
 */
public class MoreGameListItem
{
    public String name;
    public String gameId;
    public String bannerUrl;
    public String deepLinkUrl;
    public String storeUrl;
    public String alternativeUrl;


    public static MoreGameListItem dataFromJsonObject(JSONObject json) throws JSONException
    {
        MoreGameListItem item = new MoreGameListItem();
        item.name = json.getString("name");
        item.gameId = json.getString("gameId");
        item.bannerUrl = json.getString("bannerUrl");
        // The three link urls are optional and fall back to null when their key is missing, while
        // name, gameId and bannerUrl throw JSONException.
        item.deepLinkUrl = json.optString("deepLinkUrl", null);
        item.storeUrl = json.optString("storeUrl", null);
        item.alternativeUrl = json.optString("alternativeUrl", null);
        return item;
    }

    public String getImageId()
    {
        // For gameId "42" this gives "MoreGame_Banner_42", and getImageName gives
        // "moregame_banner_42".
        return "MoreGame_Banner_" + gameId;
    }

    public String getImageName()
    {
        return "moregame_banner_" + gameId;
    }
}
