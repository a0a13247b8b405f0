/*
 * Stand-in for pl.droidsonroids.gif.GifImageView from the android-gif-drawable library, whose real
 * AAR needs a native library that cannot load on a JVM. It is a plain ImageView; a GifDrawable
 * set on it shows as a still image.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
