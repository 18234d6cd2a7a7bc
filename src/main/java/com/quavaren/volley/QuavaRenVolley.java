/*
 * Creates Volley request queues and holds one bitmap cache for the whole process. Each
 * newRequestQueue call builds and starts a new queue with a disk cache in the "volley" folder of
 * the app's cache directory. getSharedImageCache creates a single memory cache on its first call
 * and returns that same cache on every later call. getCacheKey rebuilds the key that ImageLoader
 * uses, so code can look a bitmap up directly in the shared cache.
 */
package com.quavaren.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * Volley request queues and the bitmap cache the whole app shares.
 */
public class QuavaRenVolley {
    private static ImageLoader.ImageCache __sharedImageCache;

    public static RequestQueue newRequestQueue(Context context) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // Without start the queue accepts requests but never dispatches them.
        queue.start();
        return queue;
    }

    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        if (__sharedImageCache == null) {
            // An eighth of the memory this process may use, counted in kilobytes
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counted in kilobytes to match the cache's limit. With maxMemory of 256 MB
                    // the limit is 32768 KB, and a 100 by 100 ARGB_8888 bitmap of 40000 bytes
                    // counts as 39.
                    return bitmap.getByteCount() / 1024;
                }
            };
            __sharedImageCache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };
        }
        return __sharedImageCache;
    }

    /**
     * The key Volley's ImageLoader stores a bitmap under in the image cache.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        // For url "a.png", 200 by 100 and CENTER_CROP (ordinal 6), the key is
        // "#W200#H100#S6a.png".
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + url;
    }
}
