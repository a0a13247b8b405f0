/*
 * On each drawable state change, a pressed button gets a black filter at alpha 96 of 255 drawn
 * with SRC_ATOP, which darkens only the image's opaque pixels and leaves its transparent areas as
 * they are. Any other state clears the filter.
 */
package com.briviria.apcp.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that shows its bitmap and darkens it while it is pressed.
 */
public class TintableButton extends ImageButton
{
    public TintableButton(Context context)
    {
        super(context);
    }

    public TintableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (isPressed())
        {
            setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            clearColorFilter();
        }
    }
}
