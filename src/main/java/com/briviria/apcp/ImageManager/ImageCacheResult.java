/*
 * Outcome of one image download, passed through ICacheThreadListener.
 */
package com.briviria.apcp.ImageManager;

public enum ImageCacheResult {
    SUCCESS,
    FAILED
}
