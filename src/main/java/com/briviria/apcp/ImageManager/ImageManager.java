package com.briviria.apcp.ImageManager;

import android.os.AsyncTask;

import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.request.WebRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps downloaded images in the app's files. Its record, url to path, is kept as JSON in a file,
 * so an image kept in an earlier run is not downloaded again.
 */
public class ImageManager {
    private static final String RECORD_FILE = "apcpImageCache";
    protected static ImageManager mInstance = null;

    private JSONObject mRecord = new JSONObject();

    public static synchronized ImageManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageManager();
        }
        return mInstance;
    }

    /**
     * Loads the record of the images already kept on disk.
     */
    public static void init() {
        ImageManager manager = getInstance();
        synchronized (manager) {
            String record = Utilities.readFile(recordFile());
            try {
                manager.mRecord = record != null ? new JSONObject(record) : new JSONObject();
            } catch (JSONException e) {
                DeviceLog.exception("ImageManager record", e);
                manager.mRecord = new JSONObject();
            }
        }
    }

    /**
     * Returns the path at once when the image of this url is kept; otherwise downloads it in the
     * background, returns null and tells the listener.
     */
    public synchronized String findImageOperation(final String id, final String url, final String fileName,
                                                  final ICacheThreadListener listener) throws JSONException {
        String path = mRecord.optString(url, null);
        if (path != null && new File(path).exists()) {
            return path;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = download(url, fileName);
                if (result != null) {
                    listener.onImageDone(id, ImageCacheResult.SUCCESS, result);
                } else {
                    listener.onImageDone(id, ImageCacheResult.FAILED, null);
                }
            }
        });
        return null;
    }

    private String download(String url, String fileName) {
        try {
            WebRequest request = new WebRequest(url, "GET", null);
            request.makeRequest();
            if (request.getResponseCode() != 200) {
                DeviceLog.error("Image download failed, status " + request.getResponseCode() + ": " + url);
                return null;
            }
            File file = new File(ClientProperties.getApplicationContext().getFilesDir(), fileName);
            FileOutputStream out = new FileOutputStream(file);
            out.write(request.getResponseData());
            out.close();
            keep(url, file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (Exception e) {
            DeviceLog.exception("Image download failed: " + url, e);
            return null;
        }
    }

    private synchronized void keep(String url, String path) throws JSONException {
        mRecord.put(url, path);
        Utilities.writeFile(recordFile(), mRecord.toString());
    }

    private static File recordFile() {
        return new File(ClientProperties.getApplicationContext().getFilesDir(), RECORD_FILE);
    }
}
