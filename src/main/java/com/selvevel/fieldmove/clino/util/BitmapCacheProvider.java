package com.selvevel.fieldmove.clino.util;

import android.graphics.Bitmap;

/**
 * Interface that must be implemented to use the BitmapWorkerTask and to provide for a bitmap cache.
 */
public interface BitmapCacheProvider {
    /**
     * Add bitmap to memory cache with given key.
     *
     * @param key
     * @param bitmap
     */
    @SuppressWarnings("unused")
    void addBitmapToMemoryCache(String key, Bitmap bitmap);

    /**
     * Get cached bitmap from memory cache with given key.
     *
     * @param key
     */
    @SuppressWarnings("unused")
    Bitmap getBitmapFromMemCache(String key);
}
