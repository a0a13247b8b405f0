/*
 * Wraps one inflated grid cell for a single game. The cell shows the name and a loading state
 * until the banner image is available, then it shows the banner and hides the name, progress bar
 * and background. The object is its own image listener. The constructor asks ImageManager for the
 * banner, and a non-null return is used at once; otherwise onImageDone delivers the path later.
 * Both routes go through setBannerPath, which decodes the file and updates the views on the UI
 * thread.
 */
package com.briviria.apcp.MoreGames;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briviria.apcp.ImageManager.ICacheThreadListener;
import com.briviria.apcp.ImageManager.ImageCacheResult;
import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.R;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;

public class MoreGameListItemView implements ICacheThreadListener
{
    private MoreGameListItem itemData;

    private View itemView;

    private TextView gameName;
    private ImageView gameBanner;
    private ImageView bgLayer;
    private ProgressBar gameLoadingBar;


    public MoreGameListItemView(View view, GridView rootView, MoreGameListItem data)
    {
        itemData = data;
        itemView = view;

        gameName = itemView.findViewById(R.id.game_name);
        gameBanner = itemView.findViewById(R.id.game_banner);
        bgLayer = itemView.findViewById(R.id.bg_color);
        gameLoadingBar = itemView.findViewById(R.id.game_loading);


        setGameName(itemData.name);


        // Errors are only logged, and the cell stays in its loading state showing the name.
        try
        {
            String result = ImageManager.getInstance().findImageOperation(itemData.getImageId(),
                    itemData.bannerUrl,
                    itemData.getImageName(), this);

            if (result != null)
            {
                setBannerPath(result);
            }
        }
        catch(Exception ex)
        {
            DeviceLog.exception("MoreGameListItemView: ", ex);
        }
    }

    /**
     * The background height is 0.267 times the width. For example, a width of 1000 gives a height
     * of 267. The banner and background are both shifted right by margin.
     */
    public void setItemViewWidth(int width, float margin)
    {
        if(gameBanner != null)
        {
            gameBanner.getLayoutParams().width = width;
            gameBanner.setX(margin);
        }

        if(bgLayer != null)
        {
            bgLayer.getLayoutParams().width = width;
            bgLayer.getLayoutParams().height = (int)(width * 0.267f);
            bgLayer.setX(margin);
        }
    }

    private void setGameName(String gameName)
    {
        this.gameName.setText(gameName);
    }

    /**
     * A null or empty path is ignored. Decoding and view updates are posted to the UI thread
     * because onImageDone may be called from another thread.
     */
    private void setBannerPath(final String path)
    {
        if(path == null || path.length() == 0)
        {
            return;
        }

        Utilities.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = BitmapFactory.decodeFile(path);

                // If the file cannot be decoded, the cell keeps its name and loading state and
                // only a warning is logged.
                if (bitmap == null)
                {
                    DeviceLog.warning("Bitmap from Banner Path is Null, Path: " + path);
                }
                else
                {
                    bitmap.setDensity(1);

                    gameBanner.setImageBitmap(bitmap);
                    gameLoadingBar.setVisibility(View.GONE);
                    gameName.setVisibility(View.GONE);
                    bgLayer.setVisibility(View.GONE);
                    // The minimum height uses the banner's height as it is measured at this
                    // moment.
                    itemView.setMinimumHeight(gameBanner.getHeight());
                }

            }
        });
    }

    public View getItemView()
    {
        return itemView;
    }


    /**
     * Failures are ignored, so the cell keeps showing the name and loading state.
     */
    public void onImageDone(String imageId, ImageCacheResult result, String filePath)
    {
        // Check if success or not
        if (result == ImageCacheResult.SUCCESS)
        {
            setBannerPath(filePath);
        }
    }
}
