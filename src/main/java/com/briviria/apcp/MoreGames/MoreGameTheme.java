/*
 * setData takes the three image urls and the background colour from the server's theme JSON. The
 * urls are downloaded elsewhere, and the resulting paths are stored through the setters. The fixed
 * names from the getters serve as file names. isImagesCached tells whether all three paths are
 * set, and cleanUpCache drops only the paths.
 */
package com.briviria.apcp.MoreGames;

import com.briviria.apcp.misc.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The More Games screen's look: close button, landscape and portrait headers and the grid's
 * background colour. The paths are set once the images are kept on disk.
 */
public class MoreGameTheme
{
    public String closeBtnUrl;
    public String headerLUrl;
    public String headerPUrl;
    public int    contentColor;

    private String mClosePath;
    private String mHeaderLPath;
    private String mHeaderPPath;


    public void setData(JSONObject theme) throws JSONException
    {
        closeBtnUrl = theme.getString("closeBtnUrl");
        headerLUrl = theme.getString("headerLUrl");
        headerPUrl = theme.getString("headerPUrl");
        // The three url fields are assigned before this line, so a bad or missing contentColor
        // throws with the urls already replaced and the colour unchanged.
        contentColor = Utilities.getColorFromArray(Utilities.castJsonArraytoIntArray(theme.getJSONArray("contentColor")));
    }

    public String getCloseName()
    {
        return "moregame_close";
    }

    public String getHeaderLName()
    {
        return "moregame_header_l";
    }

    public String getHeaderPName()
    {
        return "moregame_header_p";
    }

    public void setClosePath(String path)
    {
        mClosePath = path;
    }

    public void setHeaderLPath(String path)
    {
        mHeaderLPath = path;
    }

    public void setHeaderPPath(String path)
    {
        mHeaderPPath = path;
    }

    public String getClosePath()
    {
        return mClosePath;
    }

    public String getHeaderLPath()
    {
        return mHeaderLPath;
    }

    public String getHeaderPPath()
    {
        return mHeaderPPath;
    }

    public boolean isImagesCached()
    {
        // One null path is enough to report the theme as not ready.
        return mClosePath != null && mHeaderLPath != null && mHeaderPPath != null;
    }

    public void cleanUpCache()
    {
        // The urls and contentColor are kept, so the images can be looked up again without new
        // theme data.
        mClosePath = null;
        mHeaderLPath = null;
        mHeaderPPath = null;
    }
}
