package com.briviria.apcp.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * A transparent touch area laid over a separate image, which is darkened while the button is
 * pressed.
 */
public class TintableImageButton extends ImageButton
{
    private ImageView mImageView;


    public TintableImageButton(Context context)
    {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public TintableImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setImageView(ImageView imageView)
    {
        mImageView = imageView;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Also runs from the superclass constructor, before an image is linked.
        if (mImageView == null)
        {
            return;
        }
        if (isPressed())
        {
            mImageView.setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            mImageView.clearColorFilter();
        }
    }
}
