package net.telvavel.android.autoappsort.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.telvavel.android.utils.MyLog;

/**
 * Downloads web pages into the app's cache folder, where the analyzers read them.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static CacheManager INSTANCE = new CacheManager();
    private static Context mContext;

    private CacheManager() {

    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The cache folder with a trailing "/", so callers append the file name.
     */
    public String getCachePath() {
        return FileUtils.getCachePath(mContext);
    }

    /**
     * Writes the body of url to fileName in the cache folder. A failed download is logged and
     * leaves no file, so the caller reads an empty text.
     */
    public void downloadFileToCache(String url, String fileName) {
        // The system property playstore.url points the store requests at another server.
        url = url.replace("https://play.google.com", System.getProperty("playstore.url", "https://play.google.com"));
        new File(getCachePath() + fileName).delete();
        try (InputStream input = new URL(url).openStream()) {
            new FileUtils(mContext).write2CacheFromInput("", fileName, input);
        } catch (IOException e) {
            MyLog.e(TAG, "Failed to download " + url + ": " + e);
        }
    }

    public void clearCache() {
        for (File f : new File(getCachePath()).listFiles()) {
            f.delete();
        }
    }
}
