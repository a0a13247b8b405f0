/*
 * Callback that ImageManager's background download calls with the outcome and, on success, the
 * path.
 */
package com.briviria.apcp.ImageManager;

public interface ICacheThreadListener {
    void onImageDone(String id, ImageCacheResult result, String path);
}
