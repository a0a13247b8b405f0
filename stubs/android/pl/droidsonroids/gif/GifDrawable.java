/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable from the android-gif-drawable library. The real
 * AAR needs a native library that cannot load on a JVM, so this class keeps only what the SDK
 * uses: it accepts a file that starts with the GIF signature and shows its first frame as a still
 * bitmap. Anything else throws IOException, as the real constructor does for unreadable files.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class GifDrawable extends BitmapDrawable {

    private static final byte[] GIF_SIGNATURE = "GIF8".getBytes(StandardCharsets.US_ASCII);

    public GifDrawable(String filePath) throws IOException {
        super(null, decodeGif(filePath));
    }

    /** Frees the frame; the drawable is not drawn afterwards. */
    public void recycle() {
        getBitmap().recycle();
    }

    private static Bitmap decodeGif(String filePath) throws IOException {
        if (filePath == null) {
            throw new IOException("No GIF path given");
        }

        byte[] header = new byte[GIF_SIGNATURE.length];
        int read = 0;
        try (InputStream in = new FileInputStream(filePath)) {
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        if (read < header.length || !Arrays.equals(header, GIF_SIGNATURE)) {
            throw new IOException("Not a GIF file: " + filePath);
        }

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Cannot decode GIF file: " + filePath);
        }
        return bitmap;
    }
}
