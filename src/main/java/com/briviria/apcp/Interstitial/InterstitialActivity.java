/*
 * A full-screen activity that shows one interstitial, chosen by a location key in the launch
 * intent, as a frame image, a content image or GIF, a frame button and a close button. onCreate
 * gets the data from InterstitialManager, decodes the images for each orientation the client
 * supports, lays out the views for the current orientation, sends a view event and slides the
 * container in. Every view is sized and placed from that orientation's position data multiplied by
 * one scale ratio, and the layout is redone when the orientation changes. Back and the close
 * button slide the container out and then close, while tapping the interstitial closes at once and
 * counts as a click. Any failure during setup closes the screen without a click.
 */
package com.briviria.apcp.Interstitial;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.R;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.TintableImageButton;
import com.briviria.apcp.properties.ClientProperties;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class InterstitialActivity extends Activity {

    /**
     * Position data for the current orientation, replaced on each layout pass.
     */
    protected InterstitialPositionData mPositionData;
    protected InterstitialData mData;
    protected RelativeLayout containerLayout;
    /**
     * mContentDrawable holds the portrait GIF and mContentDrawableL the landscape one; each stays
     * null when its file was not loaded as a GIF.
     */
    protected GifDrawable mContentDrawable, mContentDrawableL;
    protected GifImageView content;
    protected Bitmap mCloseImg, mFrameImgP, mFrameImgL, mContentImgL, mContentImgP;
    protected ImageView frameButton, frameBg, mask, closeBtnImg;
    protected TintableImageButton closeBtn;
    /**
     * Screen size in pixels, refreshed on each layout pass and reused as the slide distance by
     * both animations.
     */
    protected int mScreenWidth, mScreenHeight, mOrientation;
    /**
     * Factor that turns the design units in the position data into screen pixels.
     */
    protected float mFrameScaleRatio;
    /**
     * Whether the portrait (mIsGif) or landscape (mIsGifL) content is shown as a GIF rather than a
     * bitmap.
     */
    protected boolean mIsGif, mIsGifL;
    final int SLIDE_IN_TIME = 500, SLIDE_OUT_TIME = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setFullScreen();

            // A null extras bundle throws here, and the catch below then closes the screen.
            String locationKey = getIntent().getExtras().getString("locationKey");
            mData = InterstitialManager.getInstance().getInterstitialDataFromLocationKey(locationKey);

            // Render the Interstitials.
            setContentView(R.layout.activity_interstitival_view);
            frameBg = findViewById(R.id.FrameImg);
            content = findViewById(R.id.ContentGifImg);
            frameButton = findViewById(R.id.FrameButton);
            mask = findViewById(R.id.Mask);
            closeBtn = findViewById(R.id.CloseButton);
            closeBtnImg = findViewById(R.id.CloseButtonImage);
            closeBtn.setImageView(closeBtnImg);
            containerLayout = findViewById(R.id.interstitial_parent);
            // The images must be decoded before the layout pass, because startLayoutTheActivity
            // hands them to the views.
            loadImagesIntoBitmaps();

            mOrientation = getResources().getConfiguration().orientation;
            // false so that the close image is also set; orientation changes pass true.
            startLayoutTheActivity(false);

            AnalyticsManager.sendInterstitialViewEvent(ClientProperties.getGameId(), mData.interstitialId, mData.mActionLocationKey);

            animateShowIn();
        } catch (Exception ex) {
            // Any setup exception, for example from data that was not found, is logged and the
            // screen closes without counting a click.
            DeviceLog.exception("InterstitialActivity", ex);
            closeInterstitial(false);
        }
    }

    /**
     * Slides the container in from the side given by the animation type; any other value slides
     * in from below.
     */
    protected void animateShowIn() {
        int animationType = InterstitialManager.getInstance().getAnimationType();
        TranslateAnimation slideAnimation = null;
        switch (animationType) {
            case APCPromo.ViewAnimationFromTop:
                // TranslateAnimation deltas are pixels relative to the view's own place, so going
                // from one screen height above to 0 slides the container down into position.
                slideAnimation = new TranslateAnimation(0, 0, -mScreenHeight, 0);
                break;
            case APCPromo.ViewAnimationFromLeft:
                slideAnimation = new TranslateAnimation(-mScreenWidth, 0, 0, 0);
                break;
            case APCPromo.ViewAnimationFromRight:
                slideAnimation = new TranslateAnimation(mScreenWidth, 0, 0, 0);
                break;
            default: // down
                slideAnimation = new TranslateAnimation(0, 0, mScreenHeight, 0);
                break;
        }

        slideAnimation.setDuration(SLIDE_IN_TIME);
        // Touch is blocked while sliding in, so nothing can be tapped mid-animation; the listener
        // below clears the flag when the slide ends.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });

        containerLayout.startAnimation(slideAnimation);
    }

    /**
     * Mirrors animateShowIn: the same animation type moves the container from its place off-screen
     * toward the side it came from, and closes when the slide ends.
     */
    protected void animateShowOut() {
        int animationType = InterstitialManager.getInstance().getAnimationType();
        TranslateAnimation slideAnimation = null;
        switch (animationType) {
            case APCPromo.ViewAnimationFromTop: // up
                slideAnimation = new TranslateAnimation(0, 0, 0, -mScreenHeight);
                break;
            case APCPromo.ViewAnimationFromLeft: // left
                slideAnimation = new TranslateAnimation(0, -mScreenWidth, 0, 0);
                break;
            case APCPromo.ViewAnimationFromRight: // right
                slideAnimation = new TranslateAnimation(0, mScreenWidth, 0, 0);
                break;
            default: // down
                slideAnimation = new TranslateAnimation(0, 0, 0, mScreenHeight);
                break;
        }

        slideAnimation.setDuration(SLIDE_OUT_TIME);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Both views are hidden before closing, so they don't reappear at their resting
                // place once the animation stops applying.
                containerLayout.setVisibility(View.GONE);
                mask.setVisibility(View.GONE);
                closeInterstitial(false);

            }
        });

        containerLayout.startAnimation(slideAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen flags are reapplied on every resume, not only at creation.
        setFullScreen();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            startLayoutTheActivity(true);
        }
    }

    @Override
    protected void onDestroy() {
        // The GIF drawables hold native memory, which is released once the screen is gone.
        if (mContentDrawable != null)
            mContentDrawable.recycle();
        if (mContentDrawableL != null)
            mContentDrawableL.recycle();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        animateShowOut();
    }

    /**
     * This is used to close the interstitial.
     *
     * @param isClick whether the interstitial has been clicked or not.
     */
    protected void closeInterstitial(boolean isClick) {
        DeviceLog.debug("closeInterstitial isClick: " + isClick);

        if (isClick) {
            mData.clickOnInterstitial();
        }

        // mData is null when no interstitial matched the key, and then only the data call is
        // skipped.
        if (mData != null)
            mData.closeInterstitial();

        // This calls Activity's own back handling and bypasses the override above that would
        // animate again, so the screen finishes; the zero transition removes the system animation.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    public void setFullScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else {
            View decorView = getWindow().getDecorView();
            // Sticky immersive mode hides the navigation bar, and a swipe brings it back only
            // briefly.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //********************* GUI Manipulation ******************* //
    public void OnCloseButtonClicked(View view) {
        animateShowOut();
    }

    public void OnInterstitialsClicked(View view) {
        closeInterstitial(true);
    }

    /**
     * Returns false when the file can't be opened as a GIF, leaving mContentDrawable unchanged, so
     * the caller falls back to decoding it as a bitmap.
     */
    private boolean setContentDrawable(String path) {
        try {
            mContentDrawable = new GifDrawable(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only orientations the client supports are loaded. Landscape keeps its own GIF flag and
     * drawable, so each orientation shows what its own file yielded.
     */
    private void loadImagesIntoBitmaps() throws IOException {
        //----- Close Button ----
        if (mData.getClosePath() != null)
            mCloseImg = BitmapFactory.decodeFile(mData.getClosePath());

        if(ClientProperties.isSupportLandscape()) {
            if (mData.getFrameLPath() != null)
                mFrameImgL = BitmapFactory.decodeFile(mData.getFrameLPath());
            if (mData.getContentLPath() != null) {
                // setContentDrawable always writes mContentDrawable, so the landscape GIF is moved
                // to its own field and the portrait slot is cleared before portrait loading reuses
                // it.
                if (setContentDrawable(mData.getContentLPath())) {
                    mIsGifL = true;
                    mContentDrawableL = mContentDrawable;
                    mContentDrawable = null;
                } else {
                    mContentImgL = BitmapFactory.decodeFile(mData.getContentLPath());
                    mIsGifL = false;
                }
            }
        }
        if(ClientProperties.isSupportPortrait()){
            if(mData.getContentPPath() != null){
                if (setContentDrawable(mData.getContentPPath()))
                    mIsGif = true;
                else {
                    mContentImgP = BitmapFactory.decodeFile(mData.getContentPPath());
                    mIsGif = false;
                }
            }
            if (mData.getFramePPath() != null)
                mFrameImgP = BitmapFactory.decodeFile(mData.getFramePPath());
        }
    }

    /**
     * The frame is placed first, because the close button and content take their positions from
     * the frame's current x, y and size.
     */
    private void startLayoutTheActivity(boolean changeOrientation) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            frameBg.setImageBitmap(mFrameImgP);
            if (mIsGif)
                content.setImageDrawable(mContentDrawable);
            else
                content.setImageBitmap(mContentImgP);
            mPositionData = mData.portraitPosition;
            // designRatio 0.5625 is width over height, 9:16. A 1080x2400 screen gives 0.45, so it
            // scales by width: 1080 / 0.5625 = 1920, and a frame 1920 high gets a ratio of 1.0
            // instead of 2400/1920 = 1.25.
            float screenRatio = ((float) mScreenWidth) / mScreenHeight;
            float designRatio = 0.5625F;
            // If the screen is narrower than the designed ratio, scale by width so the frame fits horizontally.
            if (screenRatio <= designRatio)
                mFrameScaleRatio = mScreenWidth / designRatio / mPositionData.frameSize.height();
            else
                mFrameScaleRatio = ((float) mScreenHeight) / mPositionData.frameSize.height();
        } else {
            frameBg.setImageBitmap(mFrameImgL);
            if (mIsGifL)
                content.setImageDrawable(mContentDrawableL);
            else
                content.setImageBitmap(mContentImgL);
            mPositionData = mData.landscapePosition;
            // Since landscape is already full width scene, no adaption need to be made here
            mFrameScaleRatio = ((float) mScreenHeight) / mPositionData.frameSize.height();
        }
        DeviceLog.debug("ScreenWidth: " + mScreenWidth + ", ScreenHeight: " + mScreenHeight
                + ", FrameScaleRatio: " + mFrameScaleRatio + ", Frame Height: " + frameBg.getLayoutParams().height);

        // The close image is set only on the first layout pass.
        if (!changeOrientation)
            closeBtnImg.setImageBitmap(mCloseImg);

        positionTheFrame();
        positionFrameButton();
        positionTheCloseBtn();
        positionTheContent();
    }

    /**
     * Centres the frame on the screen, then shifts it by its scaled offset. Example: a frame 1000
     * wide at ratio 1.0 on a 1080-wide screen with offset x 20 gets x = 40 + 20 = 60. The halving
     * is integer division, so an odd difference drops half a pixel.
     */
    private void positionTheFrame() {
        int frameWidth = (int) (mPositionData.frameSize.width() * mFrameScaleRatio);
        int frameHeight = (int) (mPositionData.frameSize.height() * mFrameScaleRatio);
        frameBg.getLayoutParams().height = frameHeight;
        frameBg.getLayoutParams().width = frameWidth;
        frameBg.setX((mScreenWidth - frameWidth) / 2 + mPositionData.frameOffset.x * mFrameScaleRatio);
        frameBg.setY((mScreenHeight - frameHeight) / 2 + mPositionData.frameOffset.y * mFrameScaleRatio);
    }

    /**
     * Like the frame, the frame button is centred on the screen rather than on the frame, then
     * offset.
     */
    private void positionFrameButton() {
        int frameBtnW = (int) (mPositionData.frameBtnSize.width() * mFrameScaleRatio);
        int frameBtnH = (int) (mPositionData.frameBtnSize.height() * mFrameScaleRatio);
        frameButton.getLayoutParams().height = frameBtnH;
        frameButton.getLayoutParams().width = frameBtnW;
        frameButton.setX((mScreenWidth - frameBtnW) / 2 + mPositionData.frameBtnOffset.x * mFrameScaleRatio);
        frameButton.setY((mScreenHeight - frameBtnH) / 2 + mPositionData.frameBtnOffset.y * mFrameScaleRatio);

    }

    private void positionTheCloseBtn() {
        int closeW = (int) (mPositionData.closeSize.width() * mFrameScaleRatio);
        int closeH = (int) (mPositionData.closeSize.height() * mFrameScaleRatio);
        closeBtnImg.getLayoutParams().height = closeH;
        closeBtnImg.getLayoutParams().width = closeW;
        // The image is centred on the frame's placed position and size, so it follows the frame
        // without using screen size.
        closeBtnImg.setX(frameBg.getX() + (frameBg.getLayoutParams().width - closeW) / 2 + mPositionData.closeOffset.x * mFrameScaleRatio);
        closeBtnImg.setY(frameBg.getY() + (frameBg.getLayoutParams().height - closeH) / 2 + mPositionData.closeOffset.y * mFrameScaleRatio);

        // The touch target is 1.5 times the image and shares its top-left corner, so the extra hit
        // area extends right and down; a 60-pixel image gives a 90-pixel button.
        closeBtn.getLayoutParams().height = (int)(closeH * 1.5);
        closeBtn.getLayoutParams().width = (int)(closeW * 1.5);
        closeBtn.setX(closeBtnImg.getX());
        closeBtn.setY(closeBtnImg.getY());
    }

    /**
     * The content is centred on the frame like the close image and then shifted by its scaled
     * offset, so it stays inside the frame at any ratio.
     */
    private void positionTheContent() {
        int contentWidth = (int) (mPositionData.contentSize.width() * mFrameScaleRatio);
        int contentHeight = (int) (mPositionData.contentSize.height() * mFrameScaleRatio);
        content.getLayoutParams().height = contentHeight;
        content.getLayoutParams().width = contentWidth;
        content.setX(frameBg.getX() + (frameBg.getLayoutParams().width - contentWidth) / 2 + mPositionData.contentOffset.x * mFrameScaleRatio);
        content.setY(frameBg.getY() + (frameBg.getLayoutParams().height - contentHeight) / 2 + mPositionData.contentOffset.y * mFrameScaleRatio);
    }
}
