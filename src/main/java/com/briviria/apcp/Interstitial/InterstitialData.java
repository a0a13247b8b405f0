package com.briviria.apcp.Interstitial;

import android.os.AsyncTask;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.IAPCPromoListener;
import com.briviria.apcp.ImageManager.ICacheThreadListener;
import com.briviria.apcp.ImageManager.ImageCacheResult;
import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.SessionTokenRequestContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Holds one location's interstitial: the server answer and the local paths of its five images.
 * One caching attempt runs at a time, tracked through isCaching, plus a count of consecutive
 * failures.
 */
public class InterstitialData
{
    // Indexes into mImagePaths and IMAGE_NAMES; this is also the order the images are looked up in.
    private static final int IMAGE_CLOSE     = 0;
    private static final int IMAGE_FRAME_L   = 1;
    private static final int IMAGE_FRAME_P   = 2;
    private static final int IMAGE_CONTENT_L = 3;
    private static final int IMAGE_CONTENT_P = 4;

    // Used in the ImageManager ids ("Interstitial_<key>_Close") and, lower-cased, in the file
    // names ("interstitial_<key>_close").
    private static final String[] IMAGE_NAMES = {"Close", "FrameL", "FrameP", "ContentL", "ContentP"};


    public boolean isCaching = false;
    public boolean isDataCached = false;
    public int     failCount = 0;


    public String mActionLocationKey;
    public String interstitialId;

    public String closeUrl;
    public String frameLUrl;
    public String framePUrl;
    public String contentLUrl;
    public String contentPUrl;

    public String deepLinkUrl;
    public String storeUrl;
    public String alternativeUrl;

    public InterstitialPositionData portraitPosition;
    public InterstitialPositionData landscapePosition;

    private final String[] mImagePaths = new String[IMAGE_NAMES.length];


    public InterstitialData(String locationKey)
    {
        mActionLocationKey = locationKey;
    }


    public String getClosePath()
    {
        return getImagePath(IMAGE_CLOSE);
    }

    public String getFrameLPath()
    {
        return getImagePath(IMAGE_FRAME_L);
    }

    public String getFramePPath()
    {
        return getImagePath(IMAGE_FRAME_P);
    }

    public String getContentLPath()
    {
        return getImagePath(IMAGE_CONTENT_L);
    }

    public String getContentPPath()
    {
        return getImagePath(IMAGE_CONTENT_P);
    }


    /**
     * The image paths are dropped too, so the next cacheInterstitial fetches new data and looks
     * the images up again.
     */
    public synchronized void cleanUpCache()
    {
        isCaching = false;
        isDataCached = false;
        failCount = 0;

        clearImagePaths();
    }


    public boolean isCached()
    {
        // Reports not cached while a fetch or image download is still running, even if older data
        // is present.
        if(isCaching == true)
        {
            return false;
        }

        if(isDataCached == false)
        {
            return false;
        }

        // Data alone is not enough: all five images must also be on disk before it can be shown.
        return isImagesCached();
    }


    /**
     * Ends the running attempt. Only the first result of an attempt is reported: once isCaching
     * is cleared, later image callbacks of the same attempt (a second failure, or a success after
     * a failure) send nothing.
     */
    protected void sendInterstitialCachedResult(final boolean result, final String error)
    {
        synchronized (this)
        {
            if(isCaching == false)
            {
                return;
            }

            isCaching = false;

            if(result == true)
            {
                failCount = 0;
            }
            else
            {
                // Failures only count up to three; failures 1 and 2 keep the fetched data, the
                // third resets the count and forces a new data request.
                failCount++;

                if(failCount == 3)
                {
                    failCount = 0;
                    isDataCached = false;
                }
            }
        }

        DeviceLog.debug("sendInterstitialCachedResult, Location: " + mActionLocationKey + ", Result: " + result + ", error: " + error);

        final IAPCPromoListener listener = APCPromo.getListener();

        if(listener != null)
        {
            final String location = mActionLocationKey;

            // Listener callbacks are posted to the UI thread because this method is also reached
            // from the AsyncTask and image download threads.
            Utilities.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(result == true)
                    {
                        listener.onInterstitialCachedReady(location);
                    }
                    else
                    {
                        listener.onInterstitialCachedError(location, error);
                    }
                }
            });
        }
    }


    /**
     * Picks the first missing stage: fetch data, then download images, else report success at
     * once. A call made while isCaching is set is dropped without any callback.
     */
    public void cacheInterstitial()
    {
        synchronized (this)
        {
            if(isCaching == true)
            {
                return;
            }

            isCaching = true;
        }

        if(isDataCached == false)
        {
            // The network request runs off the calling thread; every error path below clears
            // isCaching through sendInterstitialCachedResult.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SessionTokenRequestContent requestContent = new SessionTokenRequestContent(SdkProperties.getInterstitialUrl());
                        requestContent.putValue("location", mActionLocationKey);
                        requestContent.makeRequest();

                        if(requestContent.getErrorMessage() == null)
                        {
                            // A JSONException thrown while parsing lands in the catch below and
                            // counts as one failure.
                            setInterstitialData(requestContent.getData());
                        }
                        else
                        {
                            sendInterstitialCachedResult(false, requestContent.getErrorMessage());
                        }
                    }
                    catch(Exception ex)
                    {
                        DeviceLog.exception("cacheInterstitial::" + mActionLocationKey, ex);
                        sendInterstitialCachedResult(false, ex.toString());
                    }
                }
            });
        }
        else if(isImagesCached() == false)
        {
            cacheImages();
        }
        else
        {
            sendInterstitialCachedResult(true, null);
        }
    }


    /**
     * Called by the activity on the UI thread when it goes away. An interstitial is shown only
     * once, so its data is dropped and, with auto cache on, a fresh one is requested.
     */
    public void closeInterstitial()
    {
        InterstitialManager.getInstance().setInterstitialClosed();

        if(APCPromo.getListener() != null)
        {
            APCPromo.getListener().onInterstitialClosed(mActionLocationKey);
        }

        cleanUpCache();

        if(ClientProperties.isAutoCacheInterstitial() == true)
        {
            cacheInterstitial();
        }
    }


    public void clickOnInterstitial()
    {
        // Tries the deep link, then the store page, then the alternative URL. A click event is
        // sent only when one of the first two opens; the alternative URL sends none.
        if(Utilities.openUrl(deepLinkUrl) == true)
        {
            AnalyticsManager.sendInterstitialClickEvent(ClientProperties.getGameId(), interstitialId, mActionLocationKey);
        }
        else if(Utilities.openUrl(storeUrl) == true)
        {
            AnalyticsManager.sendInterstitialClickEvent(ClientProperties.getGameId(), interstitialId, mActionLocationKey);
        }
        else
        {
            Utilities.openUrl(alternativeUrl);
        }
    }


    /**
     * The id, the five image urls and both positions are required; a missing one throws before
     * isDataCached is set, so the next attempt fetches again. The three link urls may be missing
     * or null, which leaves them null and so not openable.
     */
    protected void setInterstitialData(JSONObject jsonObject) throws JSONException
    {
        interstitialId = jsonObject.getString("interstitialId");

        closeUrl    = jsonObject.getString("closeUrl");
        frameLUrl   = jsonObject.getString("frameLUrl");
        framePUrl   = jsonObject.getString("framePUrl");
        contentLUrl = jsonObject.getString("contentLUrl");
        contentPUrl = jsonObject.getString("contentPUrl");

        deepLinkUrl    = getOptionalString(jsonObject, "deepLinkUrl");
        storeUrl       = getOptionalString(jsonObject, "storeUrl");
        alternativeUrl = getOptionalString(jsonObject, "alternativeUrl");

        portraitPosition  = new InterstitialPositionData(jsonObject.getJSONObject("portrait"));
        landscapePosition = new InterstitialPositionData(jsonObject.getJSONObject("landscape"));

        // Paths found for an earlier answer may belong to other urls.
        synchronized (this)
        {
            clearImagePaths();
        }

        isDataCached = true;
        cacheImages();
    }


    /**
     * Starts the five image lookups in order. A non-null return is a path already on disk;
     * otherwise the listener fills it in later. Success is reported by whichever path completes
     * the set, which covers all five being on disk already. A failed lookup reports failure and
     * skips the remaining images.
     */
    protected void cacheImages()
    {
        String[] urls = {closeUrl, frameLUrl, framePUrl, contentLUrl, contentPUrl};

        for(int i = 0; i < urls.length; i++)
        {
            if(cacheImage(i, urls[i]) == false)
            {
                return;
            }
        }
    }


    /**
     * Returns false when the lookup could not be started; failure has then been reported.
     */
    private boolean cacheImage(final int index, String url)
    {
        final String imageId = "Interstitial_" + mActionLocationKey + "_" + IMAGE_NAMES[index];

        try
        {
            String result = ImageManager.getInstance().findImageOperation(imageId,
                                                                          url,
                                                                          getImageFileName(index),
                                                                          new ICacheThreadListener()
            {
                @Override
                public void onImageDone(String id, ImageCacheResult imgResult, String path)
                {
                    if(imgResult == ImageCacheResult.SUCCESS)
                    {
                        setImagePath(index, path);
                    }
                    else
                    {
                        sendInterstitialCachedResult(false, imageId + " cache fail!");
                    }
                }
            });

            if(result != null)
            {
                setImagePath(index, result);
            }
        }
        catch(Exception ex)
        {
            DeviceLog.exception("cacheImageFromImageManager::" + imageId, ex);
            sendInterstitialCachedResult(false, imageId + "=> Exception: " + ex.getMessage());
            return false;
        }

        return true;
    }


    private String getImageFileName(int index)
    {
        return "interstitial_" + mActionLocationKey + "_" + IMAGE_NAMES[index].toLowerCase(Locale.ROOT);
    }


    private void setImagePath(int index, String path)
    {
        boolean isComplete;

        synchronized (this)
        {
            mImagePaths[index] = path;
            isComplete = isCaching && isImagesCached();
        }

        if(isComplete)
        {
            sendInterstitialCachedResult(true, null);
        }
    }


    private synchronized String getImagePath(int index)
    {
        return mImagePaths[index];
    }


    private synchronized boolean isImagesCached()
    {
        for(String path : mImagePaths)
        {
            if(path == null)
            {
                return false;
            }
        }

        return true;
    }


    private void clearImagePaths()
    {
        for(int i = 0; i < mImagePaths.length; i++)
        {
            mImagePaths[i] = null;
        }
    }


    private static String getOptionalString(JSONObject jsonObject, String key) throws JSONException
    {
        // isNull is true both for a missing key and for a JSON null.
        if(jsonObject.isNull(key))
        {
            return null;
        }

        return jsonObject.getString(key);
    }
}
