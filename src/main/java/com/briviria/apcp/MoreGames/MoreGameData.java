/*
 * Holds the more-games list and theme and runs one caching attempt at a time. cacheMoreGame picks
 * one of three paths. If no data is parsed yet, it fetches JSON on a background task, parses it in
 * setMoreGameData, and then cacheImages asks for three theme images. If data is present, it goes
 * straight to the images. If everything is cached, it reports success at once. Every outcome goes
 * through sendMoreGameCachedResult, which ends the attempt and posts the listener callback to the
 * UI thread. The flags below are shared between the caller's thread, the background task and the
 * image callbacks, and closeMoreGame can clear them and start again.
 */
package com.briviria.apcp.MoreGames;

import android.os.AsyncTask;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.ImageManager.ICacheThreadListener;
import com.briviria.apcp.ImageManager.ImageCacheResult;
import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.SessionTokenRequestContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreGameData
{
    /**
     * isCaching is true from the start of cacheMoreGame until the first result is reported or
     * cleanUpCache runs. isDataCached is set only after a full parse. failCount counts failed
     * attempts in a row.
     */
    public boolean isCaching = false;
    public boolean isDataCached = false;
    public int     failCount = 0;


    public MoreGameTheme    gameTheme    = new MoreGameTheme();
    /**
     * Null until the first successful parse, then replaced as a whole array on each new parse.
     */
    public MoreGameListItem gameList[];


    /**
     * Because isCaching is cleared here, a result still pending from a running attempt is dropped
     * by the guard in sendMoreGameCachedResult. The next cacheMoreGame call then fetches the data
     * again.
     */
    public void cleanUpCache()
    {
        isCaching = false;
        isDataCached = false;
        failCount = 0;


        gameTheme.cleanUpCache();
    }


    /**
     * True only when no attempt is running, the JSON has been parsed and every theme image has a
     * path.
     */
    public boolean isCached()
    {
        if(isCaching == true)
        {
            return false;
        }

        if(isDataCached == false)
        {
            return false;
        }

        return gameTheme.isImagesCached();
    }


    /**
     * Reports only the first result of an attempt. Clears isCaching first so a later cacheMoreGame
     * call can start a new attempt, whatever the result.
     */
    protected synchronized void sendMoreGameCachedResult(final boolean result, final String error)
    {
        // A single attempt can reach this method several times: once from each image callback and
        // once from the final check in cacheImages.
        if (isCaching == false)
        {
            return;
        }

        isCaching = false;

        if (result == true)
        {
            failCount = 0;
        }
        else
        {
            // Failures only count up to three; e.g. failed attempts 1 and 2 keep the fetched data,
            // the third resets the count and forces a new data request.
            failCount++;

            // After three failures in a row the data is requested again
            if(failCount == 3)
            {
                failCount = 0;
                isDataCached = false;
            }
        }

        DeviceLog.debug("sendMoreGameCachedResult, Result: " + result  + ", error: " + error);

        if(APCPromo.getListener() != null)
        {
            Utilities.runOnUiThread(new Runnable() {
                public void run() {

                    if (result == true) {
                        APCPromo.getListener().onMoreGamesCachedReady();
                    } else {
                        APCPromo.getListener().onMoreGamesCachedError(error);
                    }
                }
            });
        }
    }



    /**
     * This is not synchronized. The early return protects only against a call made after isCaching
     * has been set.
     */
    public void cacheMoreGame()
    {
        if(isCaching == true)
        {
            return;
        }

        // The flag is set before branching, so a second call made while the request or the image
        // downloads are pending returns at once.
        isCaching = true;

        if(isDataCached == false)
        {
            // The network request runs off the calling thread, and its result reaches the listener
            // only through sendMoreGameCachedResult.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    //////////////////////////////////////////////////////////////////////////////////
                    // Request
                    //////////////////////////////////////////////////////////////////////////////////
                    try
                    {
                        SessionTokenRequestContent requestContent = new SessionTokenRequestContent(SdkProperties.getMoreGamesUrl());
                        requestContent.makeRequest();

                        // A null error message means the request succeeded. A JSONException from
                        // parsing is caught below and reported as a failure.
                        if (requestContent.getErrorMessage() == null)
                        {
                            setMoreGameData(requestContent.getData());
                        }
                        else
                        {
                            sendMoreGameCachedResult(false, requestContent.getErrorMessage());
                        }
                    }
                    catch(Exception ex)
                    {
                        sendMoreGameCachedResult(false, ex.getMessage());
                    }
                }
            });
        }
        else if (gameTheme.isImagesCached() == false)
        {
            cacheImages();
        }
        else
        {
            // Everything is in place, so success is reported without any work. The listener still
            // gets onMoreGamesCachedReady.
            sendMoreGameCachedResult(true, null);
        }
    }



    /**
     * Runs when the activity is destroyed. The open flag is cleared first so that showMoreGames
     * can open the screen again. The cache is dropped before recaching, so an auto-cache attempt
     * fetches fresh data unless caching happens on start only.
     */
    public void closeMoreGame()
    {
        MoreGamesManager.getInstance().setMoreGameClosed();

        if(APCPromo.getListener() != null)
        {
            APCPromo.getListener().onMoreGamesClosed();
        }

        if(ClientProperties.isMoreGameCachedOnStartOnly() == false)
        {
            cleanUpCache();
        }

        if(ClientProperties.isAutoCacheMoreGame() == true)
        {
            cacheMoreGame();
        }
    }


    /**
     * Tries the deep link, then the store URL, then the alternative URL. A click event is sent
     * only when the first or second one opens. listIndex must be a valid index into gameList.
     */
    public void clickOnMoreGameItem(int listIndex)
    {
        if(Utilities.openUrl(gameList[listIndex].deepLinkUrl) == true)
        {
            AnalyticsManager.sendMoreGameClickEvent(ClientProperties.getGameId(), gameList[listIndex].gameId);
        }
        else if(Utilities.openUrl(gameList[listIndex].storeUrl) == true)
        {
            AnalyticsManager.sendMoreGameClickEvent(ClientProperties.getGameId(), gameList[listIndex].gameId);
        }
        else
        {
            Utilities.openUrl(gameList[listIndex].alternativeUrl);
        }
    }



    /**
     * Only sends the view analytics event. showMoreGames calls it before it starts the activity.
     */
    public void openMoreGame()
    {
        AnalyticsManager.sendMoreGameViewEvent(ClientProperties.getGameId());
    }




    /**
     * Needs a "theme" object and a "gameList" array. A missing key throws before isDataCached is
     * set, so the next attempt requests the data again.
     */
    protected void setMoreGameData(JSONObject jsonObject) throws JSONException
    {
        gameTheme.setData(jsonObject.getJSONObject("theme"));

        JSONArray json_array = jsonObject.getJSONArray("gameList");


        gameList = new MoreGameListItem[json_array.length()];

        for (int i=0; i<json_array.length(); i++)
        {
            gameList[i] = MoreGameListItem.dataFromJsonObject(json_array.getJSONObject(i));
        }

        // Set before the images are cached, so if an image fails, a later attempt skips the
        // network request and retries only the images.
        isDataCached = true;
        cacheImages();
    }





    /**
     * Each findImageOperation call either returns a path at once or returns null and delivers the
     * path later through its listener. A thrown exception reports failure and returns, which skips
     * the images after it. Each callback reports success only when isImagesCached becomes true, so
     * the last image to arrive triggers it.
     */
    protected void cacheImages()
    {
        // MoreGame close button image
        try
        {
            String result = ImageManager.getInstance().findImageOperation("MoreGame_Close",
                                                                          gameTheme.closeBtnUrl,
                                                                          gameTheme.getCloseName(),
                                                                          new ICacheThreadListener()
            {
                @Override
                public void onImageDone(String id, ImageCacheResult imgResult, String path)
                {
                    // Check if success or not
                    if(imgResult == ImageCacheResult.SUCCESS)
                    {
                        gameTheme.setClosePath(path);

                        if(gameTheme.isImagesCached())
                        {
                            sendMoreGameCachedResult(true, null);
                        }
                    }
                    else
                    {
                        sendMoreGameCachedResult(false, "MoreGame_Close cache fail!");
                    }

                }
            });

            // A non-null return is the path of an image that is already available, so no callback
            // is waited for.
            if(result != null)
            {
                gameTheme.setClosePath(result);
            }
        }
        catch (JSONException ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_Close", ex);
            sendMoreGameCachedResult(false, "MoreGame_Close=> Exception: " + ex.getMessage());
            return;
        }
        catch (Exception ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_Close", ex);
            sendMoreGameCachedResult(false, "MoreGame_Close=> Exception: " + ex.getMessage());
            return;
        }



        // MoreGame heading landscape image
        try
        {
            String result = ImageManager.getInstance().findImageOperation("MoreGame_HeaderL",
                    gameTheme.headerLUrl,
                    gameTheme.getHeaderLName(),
                    new ICacheThreadListener()
            {
                @Override
                public void onImageDone(String id, ImageCacheResult imgResult, String path)
                {
                    // Check if success or not
                    if(imgResult == ImageCacheResult.SUCCESS)
                    {
                        gameTheme.setHeaderLPath(path);

                        if(gameTheme.isImagesCached())
                        {
                            sendMoreGameCachedResult(true, null);
                        }
                    }
                    else
                    {
                        sendMoreGameCachedResult(false, "MoreGame_HeaderL cache fail!");
                    }

                }
            });

            if(result != null)
            {
                gameTheme.setHeaderLPath(result);
            }
        }
        catch (JSONException ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_HeaderL", ex);
            sendMoreGameCachedResult(false, "MoreGame_HeaderL=> Exception: " + ex.getMessage());
            return;
        }
        catch (Exception ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_HeaderL", ex);
            sendMoreGameCachedResult(false, "MoreGame_HeaderL=> Exception: " + ex.getMessage());
            return;
        }





        // MoreGame heading portrait image
        try
        {
            String result = ImageManager.getInstance().findImageOperation("MoreGame_HeaderP",
                    gameTheme.headerPUrl,
                    gameTheme.getHeaderPName(),
                    new ICacheThreadListener()
            {
                @Override
                public void onImageDone(String id, ImageCacheResult imgResult, String path)
                {
                    // Check if success or not
                    if(imgResult == ImageCacheResult.SUCCESS)
                    {
                        gameTheme.setHeaderPPath(path);

                        if(gameTheme.isImagesCached())
                        {
                            sendMoreGameCachedResult(true, null);
                        }
                    }
                    else
                    {
                        sendMoreGameCachedResult(false, "MoreGame_HeaderP cache fail!");
                    }

                }
            });

            if(result != null)
            {
                gameTheme.setHeaderPPath(result);
            }
        }
        catch (JSONException ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_HeaderP", ex);
            sendMoreGameCachedResult(false, "MoreGame_HeaderP=> Exception: " + ex.getMessage());
            return;
        }
        catch (Exception ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::MoreGame_HeaderP", ex);
            sendMoreGameCachedResult(false, "MoreGame_HeaderP=> Exception: " + ex.getMessage());
            return;
        }



        // Covers the case where all three images were returned at once, so no callback will ever
        // report success.
        if(gameTheme.isImagesCached())
        {
            sendMoreGameCachedResult(true, null);
        }
    }
}
