package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads square thumbnails of image files off the main thread into ImageViews, with a memory
 * cache. While loading is paused or disabled a view shows the placeholder and its request waits.
 */
public class AsyncImageLoader {
    final Context context;
    final int imageSize;
    Bitmap placeholder;
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting while paused or disabled, by view, in request order.
     */
    private final Map<ImageView, String> waiting = new LinkedHashMap<ImageView, String>();
    private boolean paused;
    private boolean loadingEnabled = true;
    volatile boolean cancelTasks;

    public AsyncImageLoader(Context context, int imageSize) {
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    public void setPlaceholder(Bitmap bitmap) {
        placeholder = bitmap;
    }

    /**
     * Sets up the memory cache with the configured size (KB).
     */
    public void init(FragmentManager fragmentManager, ImageCacheConfig config) {
        memoryCache = new LruCache<String, Bitmap>(Math.max(1, config.cacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }

    /**
     * Resuming also enables loading again and runs the requests that waited.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            loadingEnabled = true;
            runWaiting();
        }
    }

    /**
     * Turned off while the list flings, so only cached images are shown.
     */
    public void setLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        runWaiting();
    }

    public void cancelPending() {
        waiting.clear();
    }

    public void shutdown() {
        waiting.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Shows the image for the key (a file path here) in the view, from the cache when it is
     * there.
     */
    public void loadImage(String key, ImageView view) {
        load(key, view, false);
    }

    final void load(String key, ImageView view, boolean forceReload) {
        view.setTag(key);
        Bitmap cached = (memoryCache == null || forceReload) ? null : memoryCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageBitmap(placeholder);
        if (key == null) {
            return;
        }
        if (paused || !loadingEnabled || executor == null) {
            waiting.put(view, key);
            return;
        }
        executor.execute(new LoadTask(key, view));
    }

    private void runWaiting() {
        if (paused || !loadingEnabled || waiting.isEmpty()) {
            return;
        }
        Map<ImageView, String> requests = new LinkedHashMap<ImageView, String>(waiting);
        waiting.clear();
        for (Map.Entry<ImageView, String> request : requests.entrySet()) {
            if (request.getValue().equals(request.getKey().getTag())) {
                load(request.getValue(), request.getKey(), true);
            }
        }
    }

    /**
     * Decodes the file at the path, scaled down to about imageSize.
     */
    protected Bitmap decode(String path) {
        return decodeScaled(path, imageSize);
    }

    /**
     * Decodes a file with the largest power-of-two sampling that keeps both sides at least
     * size pixels. Null when it is no image.
     */
    public static Bitmap decodeScaled(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (size > 0 && options.outWidth / (sample * 2) >= size
                && options.outHeight / (sample * 2) >= size) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private final class LoadTask implements Runnable {
        private final String key;
        private final ImageView view;

        LoadTask(String key, ImageView view) {
            this.key = key;
            this.view = view;
        }

        @Override
        public void run() {
            if (cancelTasks) {
                return;
            }
            final Bitmap bitmap = decode(key);
            if (bitmap == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (memoryCache != null) {
                        memoryCache.put(key, bitmap);
                    }
                    if (key.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
