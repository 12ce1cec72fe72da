package com.selvevel.fieldmove.clino.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that an ImageView holds while a BitmapWorkerTask loads its bitmap, so a
 * recycled view can tell which task is working for it.
 */
public class AsyncDrawable extends BitmapDrawable {
    private final WeakReference<BitmapWorkerTask> m_taskReference;

    public AsyncDrawable(Resources res, BitmapWorkerTask task) {
        super(res, (Bitmap) null);
        m_taskReference = new WeakReference<BitmapWorkerTask>(task);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        return m_taskReference.get();
    }
}
