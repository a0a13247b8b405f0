package com.briviria.apcp.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * A transparent touch area laid over a separate image. While the button is pressed the linked
 * image is darkened, and the darkening is cleared when it is released.
 */
public class TintableImageButton extends ImageButton
{
    private static final int PRESSED_TINT = Color.argb(96, 0, 0, 0);

    private ImageView mImageView;
    private boolean mIsTinted = false;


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


    /**
     * Links the image that shows the button; its tint follows this button's pressed state from now
     * on.
     */
    public void setImageView(ImageView imageView)
    {
        if(mImageView != null && mImageView != imageView)
        {
            mImageView.clearColorFilter();
        }

        mImageView = imageView;
        mIsTinted = false;
        updateTint();
    }


    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Also runs from the superclass constructor, before mImageView is set.
        updateTint();
    }


    private void updateTint()
    {
        if(mImageView == null)
        {
            return;
        }

        boolean pressed = isPressed();

        if(pressed == mIsTinted)
        {
            return;
        }

        mIsTinted = pressed;

        if(pressed)
        {
            mImageView.setColorFilter(PRESSED_TINT, PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            mImageView.clearColorFilter();
        }
    }
}
