/*
 * A full-screen activity that shows the cached more-games grid under a theme header, with a close
 * button. onCreate takes the list, the content colour and the image files from MoreGamesManager's
 * data, lays them out for the current orientation and slides the container in. Pressing back or
 * the close button slides it out and finishes at the end of the animation. onDestroy then hands
 * control back to MoreGameData.closeMoreGame. Any exception in onCreate is logged and the activity
 * finishes.
 */
package com.briviria.apcp.MoreGames;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.R;
import com.briviria.apcp.device.Device;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.TintableButton;

public class MoreGamesActivity extends Activity
{
    /**
     * Animation durations in milliseconds.
     */
    final int SLIDE_IN_TIME = 500;
    final int SLIDE_OUT_TIME = 500;
    /**
     * The orientation used for the last layout, compared in onConfigurationChanged.
     */
    private int mOrientation;


    private RelativeLayout containerLayout;
    private GridView gameListView = null;
    private TintableButton closeBtn;
    private ImageView headerView;

    private MoreGameGridViewAdapter mGamesAdapter;


    /**
     * Decoded once in onCreate and reused when the orientation changes.
     */
    private Bitmap headerLImg;
    private Bitmap headerPImg;
    private Bitmap closeBtnImg;




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setFullScreen();
            setContentView(R.layout.activity_more_games);


            gameListView = findViewById(R.id.gridView);



            // The adapter is built from the gameList that is in place at this moment.
            mGamesAdapter = new MoreGameGridViewAdapter(this, MoreGamesManager.getInstance().getGameData().gameList, gameListView);
            gameListView.setAdapter(mGamesAdapter);
            gameListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    DeviceLog.debug("Position: " + position);
                    MoreGamesManager.getInstance().openMoreGameItem(position);
                }
            });


            containerLayout = findViewById(R.id.moregame_parent);


            gameListView.setBackgroundColor(MoreGamesManager.getInstance().getGameData().gameTheme.contentColor);


            // decodeFile gives null for a missing or unreadable file. A null header is handled in
            // positionImgs.
            headerPImg = BitmapFactory.decodeFile(MoreGamesManager.getInstance().getGameData().gameTheme.getHeaderPPath());
            headerLImg = BitmapFactory.decodeFile(MoreGamesManager.getInstance().getGameData().gameTheme.getHeaderLPath());
            // The close image must decode because positionImgs reads its size. Inside onCreate, a
            // failure there ends in finish().
            closeBtnImg = BitmapFactory.decodeFile(MoreGamesManager.getInstance().getGameData().gameTheme.getClosePath());

            headerView = findViewById(R.id.briviria_logo);


            closeBtn = findViewById(R.id.CloseButton);
            closeBtn.setImageBitmap(closeBtnImg);


            mOrientation = getResources().getConfiguration().orientation;
            positionImgs();

            animateShowIn();


        }
        catch(Exception ex)
        {
            DeviceLog.exception("MoreGameActivity OnCreate", ex);
            finish();
        }
    }



    /**
     * Portrait uses one column, with a cell 0.859 of the screen width, centred. Landscape uses two
     * columns of 0.483 width each, and the spare space is split into four. For a width of 1000,
     * portrait gives a cell of 859 and an offset of 70.5, and landscape gives 483 and (1000 - 966)
     * / 4 = 8.5.
     */
    protected void positionImgs()
    {
        Bitmap img;
        int cellWidth;
        float cellOffset;

        if(mOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            img = headerPImg;
            gameListView.setNumColumns(1);
            cellWidth = (int) (Device.getScreenWidth() * 0.85925925f);
            cellOffset = (Device.getScreenWidth() - cellWidth) / 2f;
        }
        else
        {
            img = headerLImg;
            gameListView.setNumColumns(2);
            cellWidth = (int) (Device.getScreenWidth() * 0.48333332f);
            cellOffset = (Device.getScreenWidth() - cellWidth * 2f) / 4f;
        }

        headerView.setImageBitmap(img);
        // The header is stretched to the screen width. The same stretch factor is used below to
        // scale the close button.
        headerView.getLayoutParams().width = Device.getScreenWidth();

        mGamesAdapter.setListItemWidth(cellWidth, cellOffset);




        DeviceLog.debug("Screen Width: " + Device.getScreenWidth());


        // For example, a 1080-wide screen with a 540-wide header gives a scale of 2. A 60×60
        // button then becomes 120×120 at x = 1080 - 180 = 900. With a header 200 high, y is (140 /
        // 2) * 2 = 140, using integer division first.
        float scale = 1f;

        if(img != null)
        {
            scale = ((float) Device.getScreenWidth()) / img.getWidth();
        }

        // The button is placed 1.5 scaled button widths from the right edge and centred vertically
        // on the header; without a header image it stays at the top.
        closeBtn.setX(Device.getScreenWidth() - (closeBtnImg.getWidth() * 1.5f * scale));
        closeBtn.setY(img != null ? ((img.getHeight() - closeBtnImg.getHeight()) / 2) * scale : 0);
        closeBtn.getLayoutParams().width = (int) (closeBtnImg.getWidth() * scale);
        closeBtn.getLayoutParams().height = (int) (closeBtnImg.getHeight() * scale);
    }




    @Override
    protected void onResume()
    {
        super.onResume();

        // The full-screen flags are applied again on every resume.
        setFullScreen();
    }



    @Override
    public void onBackPressed()
    {
        // Instead of closing at once, the exit animation runs and the activity finishes when it
        // ends.
        animateShowOut();
    }


    @Override
    protected void onDestroy()
    {
        // Runs before super, so the open flag is cleared and recaching can start as soon as the
        // screen goes away.
        MoreGamesManager.getInstance().getGameData().closeMoreGame();

        super.onDestroy();
    }


    /**
     * The container slides from one screen length off-screen back to its place. The direction
     * comes from the type set through MoreGamesManager.setAnimationType.
     */
    protected void animateShowIn()
    {
        int screen_width = Device.getScreenWidth();
        int screen_height = Device.getScreenHeight();

        TranslateAnimation shiftAnimation;

        int type = MoreGamesManager.getInstance().getAnimationType();

        // Any animation type other than top, left and right slides from the bottom.
        switch (type)
        {
            case APCPromo.ViewAnimationFromTop:
                shiftAnimation = new TranslateAnimation(0, 0, -screen_height, 0);
                break;
            case APCPromo.ViewAnimationFromLeft:
                shiftAnimation = new TranslateAnimation(-screen_width, 0, 0, 0);
                break;
            case APCPromo.ViewAnimationFromRight:
                shiftAnimation = new TranslateAnimation(screen_width, 0, 0, 0);
                break;
            default: // from bottom
                shiftAnimation = new TranslateAnimation(0, 0,screen_height, 0);
                break;
        }


        shiftAnimation.setDuration(SLIDE_IN_TIME);

        containerLayout.startAnimation(shiftAnimation);
    }


    protected void animateShowOut()
    {
        int screen_width = Device.getScreenWidth();
        int screen_height = Device.getScreenHeight();

        TranslateAnimation shiftAnimation;

        int type = MoreGamesManager.getInstance().getAnimationType();

        // The exit slides out the same way the entry came in. Any other type leaves through the
        // bottom.
        switch (type)
        {
            case APCPromo.ViewAnimationFromTop: // to top
                shiftAnimation = new TranslateAnimation(0, 0, 0, -screen_height);
                break;
            case APCPromo.ViewAnimationFromLeft: // to left
                shiftAnimation = new TranslateAnimation(0, -screen_width, 0, 0);
                break;
            case APCPromo.ViewAnimationFromRight: // to right
                shiftAnimation = new TranslateAnimation(0, screen_width, 0, 0);
                break;
            default: // to bottom
                shiftAnimation = new TranslateAnimation(0, 0, 0, screen_height);
                break;

        }



        shiftAnimation.setDuration(SLIDE_OUT_TIME);
        // Together with GONE at the end, this keeps the container from jumping back into view
        // before finish() takes effect.
        shiftAnimation.setFillAfter(false);



        shiftAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                containerLayout.setVisibility(View.GONE);

                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });



        containerLayout.startAnimation(shiftAnimation);
    }


    /**
     * From KitKat on, uses sticky immersive mode with the navigation bar hidden. Older versions
     * use a single fixed flag value.
     */
    public void setFullScreen()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            //for lower api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = 8;
            decorView.setSystemUiVisibility(uiOptions);
        }
        else
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }


    /**
     * Uses the same exit path as the back button.
     */
    public void OnMoreGameCloseClicked(View view)
    {
        DeviceLog.debug("OnMoreGameCloseClicked");
        animateShowOut();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The layout runs again only when the orientation really changes.
        if(newConfig.orientation != mOrientation)
        {
            mOrientation = newConfig.orientation;
            positionImgs();
        }
    }
}
