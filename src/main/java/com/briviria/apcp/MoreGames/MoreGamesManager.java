/*
 * A lazily created, process-wide singleton that owns the one MoreGameData, the chosen animation
 * type and an open flag. showMoreGames starts the activity only while the flag is clear.
 * setMoreGameClosed, called from MoreGameData.closeMoreGame, clears the flag again. Caching, click
 * handling and the check for cached data are all passed on to MoreGameData.
 */
package com.briviria.apcp.MoreGames;

import android.content.Intent;

import com.briviria.apcp.properties.ClientProperties;

public class MoreGamesManager
{
    protected static MoreGamesManager mInstance = null;

    private MoreGameData mGameData = new MoreGameData();
    private int mAnimationType;
    /**
     * Set when the activity is launched and cleared when it closes. Repeated calls to
     * showMoreGames in between do nothing.
     */
    private boolean mIsActivityOpen = false;


    public static MoreGamesManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new MoreGamesManager();
        }

        return mInstance;
    }



    public void setAnimationType(int type)
    {
        mAnimationType = type;
    }




    public void setMoreGameClosed()
    {
        mIsActivityOpen = false;
    }

    public int getAnimationType()
    {
        return mAnimationType;
    }

    public MoreGameData getGameData()
    {
        return mGameData;
    }

    public boolean isMoreGameCached()
    {
        return mGameData.isCached();
    }


    public void showMoreGames()
    {
        if(mIsActivityOpen == true)
        {
            return;
        }

        mIsActivityOpen = true;

        Intent i = new Intent(ClientProperties.getApplicationContext(), MoreGamesActivity.class);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);

        mGameData.openMoreGame();

        ClientProperties.getApplicationContext().startActivity(i);
    }

    public void cacheMoreGames()
    {
        mGameData.cacheMoreGame();
    }

    public void openMoreGameItem(int itemIndex)
    {
        if(mGameData != null)
        {
            // An index at or past the end of the list is ignored.
            if(mGameData.gameList.length <= itemIndex)
            {
                return;
            }

            mGameData.clickOnMoreGameItem(itemIndex);
        }
    }




}
