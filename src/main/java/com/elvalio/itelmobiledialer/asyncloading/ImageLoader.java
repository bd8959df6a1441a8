package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.ims.ProfileImageHelper;

/**
 * Loads the picture of a phone number: the profile picture downloaded for it, else its contact
 * photo. Calls of the lists map onto the shared loading of AsyncImageLoader.
 */
public final class ImageLoader extends AsyncImageLoader {
    public ImageLoader(Context context) {
        super(context, Math.round(64 * context.getResources().getDisplayMetrics().density));
    }

    public void setPlaceholderImage(Bitmap bitmap) {
        setPlaceholder(bitmap);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCacheConfig config) {
        init(fragmentManager, config);
    }

    public void init() {
        start();
    }

    /**
     * forceReload skips the cache, for a picture that has just been downloaded again.
     */
    public void loadImage(String number, ImageView view, boolean forceReload) {
        load(number, view, forceReload);
    }

    /**
     * While set, queued loads end without decoding.
     */
    public void setCancelTasks(boolean cancel) {
        cancelTasks = cancel;
    }

    /**
     * Drops the requests that wait for a resume; decoded pictures stay in the memory cache.
     */
    public void flushCache() {
        cancelPending();
    }

    public void closeCache() {
        shutdown();
    }

    @Override
    protected Bitmap decode(String number) {
        return ProfileImageHelper.getContactBitmap(context, number, imageSize, imageSize);
    }
}
