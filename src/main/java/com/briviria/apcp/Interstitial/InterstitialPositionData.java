package com.briviria.apcp.Interstitial;

import android.graphics.Point;
import android.graphics.Rect;

import com.briviria.apcp.misc.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Design sizes and offsets of one orientation's interstitial, as sent by the server. Sizes are
 * rects at the origin (width and height as right and bottom); offsets are moves from the centered
 * position, in the same design units, which InterstitialActivity scales to the screen.
 */
public class InterstitialPositionData
{
    public Rect  frameSize;
    public Rect  frameBtnSize;
    public Rect  closeSize;
    public Rect  contentSize;

    public Point frameOffset;
    public Point frameBtnOffset;
    public Point closeOffset;
    public Point contentOffset;


    /**
     * Every size and offset key is required; a missing one throws, so the whole interstitial
     * answer is treated as a failed fetch.
     */
    public InterstitialPositionData(JSONObject jsonObject) throws JSONException
    {
        frameSize      = Utilities.getRectFromJsonObject(jsonObject.getJSONObject("frameSize"));
        frameOffset    = Utilities.getPointFromJsonObject(jsonObject.getJSONObject("frameOffset"));

        frameBtnSize   = Utilities.getRectFromJsonObject(jsonObject.getJSONObject("frameBtnSize"));
        frameBtnOffset = Utilities.getPointFromJsonObject(jsonObject.getJSONObject("frameBtnOffset"));

        closeSize      = Utilities.getRectFromJsonObject(jsonObject.getJSONObject("closeSize"));
        closeOffset    = Utilities.getPointFromJsonObject(jsonObject.getJSONObject("closeOffset"));

        contentSize    = Utilities.getRectFromJsonObject(jsonObject.getJSONObject("contentSize"));
        contentOffset  = Utilities.getPointFromJsonObject(jsonObject.getJSONObject("contentOffset"));
    }
}
