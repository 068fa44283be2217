/*
 * Loads album art bitmaps by URL on one background thread and keeps successful loads in a map. The
 * map is written only in a task posted to the main looper, which then tells the listener, so
 * getBigImage should be read on the main thread.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Album art bitmaps by URL, loaded off the main thread and cached.
 */
public final class AlbumArtCache {

    public interface FetchListener {
        /** Called on the main thread; bitmap is null when the image could not be loaded. */
        void onFetched(String artUrl, Bitmap bitmap);
    }

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    // Only touched on the main thread.
    private final Map<String, Bitmap> mBigImages = new HashMap<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        return mBigImages.get(artUrl);
    }

    public void fetch(final String artUrl, final FetchListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The single-thread executor loads one URL at a time; fetching the same URL twice loads it
        // twice.
        mExecutor.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(artUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {
                // Left uncached: the caller is told with null.
            }
            final Bitmap loaded = bitmap;
            mainHandler.post(() -> {
                // A failed load caches nothing, so a later fetch of that URL tries again.
                if (loaded != null) {
                    mBigImages.put(artUrl, loaded);
                }
                listener.onFetched(artUrl, loaded);
            });
        });
    }
}
