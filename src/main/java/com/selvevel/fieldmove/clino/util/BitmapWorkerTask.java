package com.selvevel.fieldmove.clino.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.selvevel.fieldmove.clino.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Asynchronous task for off-UI-thread bitmap loading.
 */
@SuppressWarnings("unused")
public class BitmapWorkerTask extends AsyncTask<BitmapWorkerTask.Options, Void, Bitmap> {

    private static final boolean enableLogging = false;

    /**
     * Options for BitmapWorkTask.  Provides the path and required size and is compared by
     * reference so that we can crudely cache arrangements that are requested multiple times whilst
     * the BitmapWorkerTask for them is in progress or has completed.
     */
    public static class Options {

        // Full path for the image.
        public String path = null;

        // Required dimensions of image we want.
        public int reqWidth = 0;
        public int reqHeight = 0;

        /**
         * A bad path or negative size is only logged, not rejected. A null path fails later, when
         * the File is created in decodeSampledBitmapFromFile.
         */
        public Options(String path, int reqWidth, int reqHeight) {
            this.path = path;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            if (null == path || path.isEmpty()) {
                Log.w("com_selvevel_fieldmove_clino", "BitmapWorkerTask.Options: path is null or empty!");
            }
            if (reqWidth < 0 || reqHeight < 0) {
                Log.w("com_selvevel_fieldmove_clino", "BitmapWorkerTask.Options: reqWidth or reqHeight < 0 !");
            }
        }

        /**
         * Convenience form for a square target, with width equal to height.
         */
        public Options(String path, int reqSquareDimensions) {
            this (path, reqSquareDimensions, reqSquareDimensions);
        }
    }

    // A weak reference to the ImageView lets us check whether it exists before processing data in
    // onPostExecute.
    protected final WeakReference<ImageView> imageViewReference;

    // Reference to Options used to provide us with parameters and check whether this instance of a
    // BitmapWorkerTask should proceed.
    protected Options data = null;

    /**
     * The view is held weakly so an unfinished task does not keep it alive.
     */
    public BitmapWorkerTask(ImageView imageView) {
        imageViewReference = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Options... params) {
        // We only take one parameter, so take the first element.
        this.data = params[0];
        return decodeSampledBitmapFromFile(this.data.path, this.data.reqWidth, this.data.reqHeight);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Drop the result if externally cancelled.
        if (isCancelled()) {
            bitmap = null;
        }
        // Should only attempt to bind to ImageView if it's in the UI.
        if (imageViewReference != null) {
            final ImageView imageView = imageViewReference.get();
            // If our instance of BitmapWorkerTask is the most recent one bound to the UI, do
            // that.  This prevents unnecessary binding of ImageViews that might be bound in
            // multiple UI elements.
            final BitmapWorkerTask bitmapWorkerTask =
                    getBitmapWorkerTask(imageView);
            // Binds only if this task is still the one attached to the view through its
            // AsyncDrawable. A view rebound to newer work is left alone.
            if (this == bitmapWorkerTask && imageView != null) {
                if (null != bitmap) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap means a missing file, a failed decode, out of memory, or
                    // cancellation. A centred warning icon is shown instead.
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    imageView.setImageResource(R.drawable.ic_alerts_and_states_warning);
                }
            }
        }
    }

    /**
     * Decode Bitmap given the path and required width, height.
     *
     * @param path Full path to file.
     * @param reqWidth Required width.
     * @param reqHeight Required height.
     * @return Bitmap if we can decode, otherwise null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // Sanity check.
        File f = new File(path);
        // A missing file returns null before any decoding.
        if (!f.exists()) {
            Log.e("com_selvevel_fieldmove_clino", "File not found: " + f.getAbsolutePath());
            return null;
        }

        // Does what the name says.
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();

        // Just get dimensions.
        bitmapFactoryOptions.inJustDecodeBounds = true;
        // With inJustDecodeBounds, no pixels are allocated; only outWidth and outHeight are filled
        // in.
        BitmapFactory.decodeFile(path, bitmapFactoryOptions);

        // Calculate the integer sample-size required to get as close to required dimensions as
        // possible.
        bitmapFactoryOptions.inSampleSize =
                calculateInSampleSize(bitmapFactoryOptions, reqWidth, reqHeight);

        // Now set flag to actually decode the bitmap!
        bitmapFactoryOptions.inJustDecodeBounds = false;
        try {
            Bitmap b = BitmapFactory.decodeFile(path, bitmapFactoryOptions);
            // The extension is the text after the last dot, compared case-sensitively, so "JPG" is
            // not checked for rotation. With no dot, the whole path is used.
            String ext = path.substring(path.lastIndexOf('.') + 1, path.length());
            // Test if we need to rotate by checking if it's a JPEG with an Exif header.
            if (ext.contentEquals("jpg") || ext.contentEquals("jpeg")) {
                // Check the EXIF for any rotation of the image.
                try {
                    // Exif is read from the file, not from the decoded bitmap.
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    // Rotate the Bitmap if neccessary to save the Exif headers having to be
                    // considered after drawing.
                    Matrix matrix = new Matrix();
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            matrix.setRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            matrix.setRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            matrix.setRotate(270);
                            break;
                        default:
                            break;
                    }
                    // Only plain 90, 180 and 270 rotations produce a new bitmap; mirrored
                    // orientations are left as decoded. At 90 and 270, width and height swap.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                        case ExifInterface.ORIENTATION_ROTATE_180:
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            b = Bitmap.createBitmap(
                                    b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            break;
                        default:
                            break;
                    }
                } catch (IOException e) {
                    Log.e(
                            "com_selvevel_fieldmove_clino",
                            "Exception whilst trying to parse Exif data: " + e.getMessage()
                    );
                }
            }
            return b;
        }
        catch (OutOfMemoryError e) {
            // This also catches out-of-memory during the rotation copy, and returns null.
            Log.e("com_selvevel_fieldmove_clino", "Out of memory error when processing image");
        }
        return null;
    }

    /**
     * Work out the scaling required, i.e. the smaller of the rounded height and width ratios of
     * the image to the required dimensions.  If both height and width are no more than required,
     * then sampling comes out to 1 and the image is not scaled.
     *
     * @param options Options object pre-decoded bounds.
     * @param reqWidth Required width.
     * @param reqHeight Required height.
     *
     * @return The sample size to use.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // Raw size from the bounds-only decode; both are 0 if the bounds could not be read.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than requested on either side keeps sample size 1. So does one whose
        // bounds were not read.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of the minimum linear dimensions.
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Prevents multiple BitmapWorkerTasks from processing the same data and prevents previous
     * work from being unnecessarily completed if the ImageView has been rebound in the meantime.
     *
     * @param data Data object containing parameters for processing.
     * @param imageView The ImageView bound as with the data.
     * @return Whether the current BitmapWorkerTask needs to execute any work.
     */
    public static boolean cancelPotentialWork(Options data, ImageView imageView) {
        // Options are compared by reference, so an equal but separate Options counts as different
        // work.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (null != bitmapWorkerTask) {
            // If we've only been bound with a different image, cancel the existing work since it's
            // no longer useful.
            if (bitmapWorkerTask.data != data) {
                // The older task is cancelled with interruption, and the caller is told to start
                // new work.
                bitmapWorkerTask.cancel(true);
            } else {
                // Else, the same work is already in progress.
                return false;
            }
        }
        // No task or canceled repeated work.
        return true;
    }
    /**
     * Check whether the BitmapWorkerTask attached to the imageView, if any, has the same workload
     * as the given options.
     *
     * @param data Options that specify the parameters we want for this image.
     * @param imageView ImageView to check.
     * @return true if an image with the same parameters is already bound to the ImageView (i.e.
     *      don't need to create a new one).
     */
    public static boolean isSameWorkload(Options data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        // Reference comparison, as in cancelPotentialWork.
        return (null != bitmapWorkerTask && bitmapWorkerTask.data == data);
    }

    /**
     * Get currently attached BitmapWorkerTask.
     *
     * @param imageView imageView
     * @return BitmapWorkerTask assigned to the given ImageView
     */
    protected static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Only a view whose current drawable is an AsyncDrawable has a task; anything else gives
        // null.
        if (null != imageView) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
