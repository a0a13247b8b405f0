package com.briviria.apcp.Interstitial;

import android.content.Intent;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.properties.ClientProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazily created singleton with no locking. It holds one InterstitialData per location that the
 * server named as special, and a flag that keeps two interstitials from opening at once.
 */
public class InterstitialManager
{
    protected static InterstitialManager mInstance = null;

    // Filled on the init thread and read from the game's threads, hence the concurrent map.
    private final Map<String, InterstitialData> mInterstitialDataMap = new ConcurrentHashMap<String, InterstitialData>();
    private String[] mLocationList = null;
    private int mAnimationType;
    private boolean mIsActivityOpen = false;


    public static InterstitialManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new InterstitialManager();
        }

        return mInstance;
    }



    public void setAnimationType(int type)
    {
        mAnimationType = type;
    }

    public int getAnimationType()
    {
        return mAnimationType;
    }


    /**
     * Keeps a copy of the game's locations; a null list means none. The list is only matched
     * against the special locations in determineLocations, which runs after init.
     */
    public void setLocationList(String[] locationList)
    {
        mLocationList = (locationList == null) ? null : locationList.clone();
    }


    /**
     * Run after init: every location of the game's list that the init answer named as special gets
     * an InterstitialData. A location that already has one keeps it, with whatever it has cached.
     */
    public void determineLocations()
    {
        String[] locationList = mLocationList;

        if(locationList == null)
        {
            DeviceLog.debug("determineLocations: no interstitial location list");
            return;
        }

        for(String location : locationList)
        {
            if(location == null || mInterstitialDataMap.containsKey(location))
            {
                continue;
            }

            if(ClientProperties.isSpecialLocationContains(location))
            {
                DeviceLog.debug("determineLocations: interstitial location " + location);
                mInterstitialDataMap.put(location, new InterstitialData(location));
            }
        }
    }


    public InterstitialData getInterstitialDataFromLocationKey(String key)
    {
        if(key == null)
        {
            return null;
        }

        return mInterstitialDataMap.get(key);
    }


    /**
     * An unknown location is ignored.
     */
    public void cacheInterstitial(String location)
    {
        InterstitialData data = getInterstitialDataFromLocationKey(location);

        if(data == null)
        {
            DeviceLog.debug("cacheInterstitial: unknown location " + location);
            return;
        }

        data.cacheInterstitial();
    }


    public void cacheAllInterstitials()
    {
        for(InterstitialData data : mInterstitialDataMap.values())
        {
            data.cacheInterstitial();
        }
    }


    public boolean isInterstitialCached(String location)
    {
        InterstitialData data = getInterstitialDataFromLocationKey(location);

        if(data == null)
        {
            return false;
        }

        return data.isCached();
    }


    public void setInterstitialClosed()
    {
        mIsActivityOpen = false;
    }


    /**
     * The flag is cleared only through setInterstitialClosed, which runs when the activity closes.
     * The view event is sent by the activity once its layout succeeded.
     */
    public boolean showInterstitial(String location)
    {
        if(mIsActivityOpen == true)
        {
            return false;
        }

        if(isInterstitialCached(location) == false)
        {
            return false;
        }

        mIsActivityOpen = true;

        Intent i = new Intent(ClientProperties.getApplicationContext(), InterstitialActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("locationKey", location);

        ClientProperties.getApplicationContext().startActivity(i);

        return true;
    }
}
