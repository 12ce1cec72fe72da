package com.selvevel.fieldmove.clino.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Square view whose drawing and mean-value computation are done by native code; the Java side only
 * forwards settings, sizes and the selection to it.
 */
public class StereoNetPlot extends View {

    /**
     * Called only after a new selection is set through setSelectedData, never when draw settings
     * change.
     */
    public interface OnMeanValuesChangeListener {
        void onMeanValuesChanged(float meanDip, float meanAzimuth);
    }

    public interface DataSelectionObserver {
        void addOnDataChangeListener(OnDataChangeListener listener);
        void removeOnDataChangeListener(OnDataChangeListener listener);

        interface OnDataChangeListener {
            void onDataChanged(Set<Datum> data);
        }
    }

    private Paint m_paint;
    private float m_1dp;
    private int m_width = 0 ;
    private int m_height = 0;
    // the native library is not loaded in the layout editor preview, so no handle is requested there
    private final long m_nativeHandle = isInEditMode() ? 0L : getNativeHandle();
    private ArrayList<OnMeanValuesChangeListener> m_meanValuesChangeListeners;

    // default constructor, necessary for Android API native view constructor
    public StereoNetPlot(Context context) {
        super(context);
        init();
    }

    // default constructor, necessary for Android API native view constructor
    public StereoNetPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // default constructor, necessary for Android API native view constructor
    public StereoNetPlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Retrieves the native stereonet plot handle of the current project
     * @return the native handle of the stereonet plot
     */
    private long getNativeHandle(){
        return ModelManager.INSTANCE.project().getStereoNetPlotHandle();
    }

    /**
     * Initializes member varaiables which handle the drawing.
     * This is in initialization method to prevent the constructor from
     * getting cluttered
     */
    private void init(){
        // reuse the paint object to increase performance
        m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DPI as a mulitple of pixal size, used to adjust line thickness and icon sizes
        // according to the dpi of the device
        m_1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec){
        // get the mode for the layout details
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        // get the available size for the view currently
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        // the available width without the padding
        int minW = widthSize - getPaddingRight() - getPaddingLeft();
        // cannot measure stereonet in an unspecified bounds area, reject drawing
        if(widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)
            throw new IllegalArgumentException("CompassClino cannot handle unspecified bounds!");

        // the view is square, use the width if it is known and the height is unknown or larger
        int side = heightSize;
        // Padding is taken off the width only. For example, widthSize 400 with 16 padding on each
        // side gives minW 368; against a heightSize of 500 the side becomes 368.
        if(widthMode != MeasureSpec.UNSPECIFIED && (heightMode == MeasureSpec.UNSPECIFIED || minW < heightSize))
            side = minW;
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Kept for nativeOnDraw and for getBitmap(), which refuses to draw while these are still 0
        // from before the first size change.
        m_width = width;
        m_height = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        // the native library is not loaded in the layout editor preview, so skip drawing there
        if(!isInEditMode())
            nativeOnDraw(canvas, m_paint, m_1dp, m_width, m_height);
    }

    /**
     * Get a Bitmap of said size, only one layout pass needs to have taken place for this
     * to work and be able to return the StereoNetPlot.
     * The next case is if the stereonet plot is in a ScrollView and if it has not been shown,
     * it will have size 0,0 so use getBitmap(int width, int height) instead.
     * @return the bitmap of the StereoNetPlot
     */
    public Bitmap getBitmap(){
        // Both stay 0 until onSizeChanged has run, for example while the view has not been laid
        // out yet.
        if(m_width <= 0 || m_height <= 0)
            throw new IllegalArgumentException("Width and height must be greater than 0. " +
                    "Please ensure at least one layout pass has taken place before calling getBitmap(), " +
                    " otherwise call getBitmap(int width, int height)");
        final Bitmap bm = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bm);
        // Draws into an off-screen canvas at the on-screen pixel size, sharing the same Paint as
        // onDraw.
        nativeOnDraw(cv, m_paint, m_1dp, m_width, m_height);
        return bm;
    }

    /**
     * Get a Bitmap of said size
     * @return the bitmap of the StereoNetPlot
     */
    public Bitmap getBitmap(int width, int height){
        // width and height are taken as dp and turned into pixels below, so the bitmap keeps the
        // same proportions on any screen density.
        if(width <= 0 || height <= 0)
            throw new IllegalArgumentException("Width and height must be greater than 0");
        // dpi adjustment, to allow for better bigger size, aka high quality
        final float bitmapDp = m_1dp;

        // The compound assignment truncates the float product to int. For example, 100 at density
        // 2.75 gives 275, and 101 gives 277.75, which becomes 277.
        width *= bitmapDp;
        height *= bitmapDp;
        final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bm);
        nativeOnDraw(cv, m_paint, bitmapDp, width, height);
        return bm;
    }

    /**
     * Saves the stereonet plot to an image file in the device's output image directory
     * @param project the current project
     *
     * @return the exported image in the device's output image directory
     */
    public Uri saveStereonet(Project project){
        // A null file means no output location could be made; the user is told and null is
        // returned, with no stream left to close.
        File image = PathHandler.getOutputPNGFile(project);
        FileOutputStream stream = null;
        try{
            if(image == null){
                Toast.makeText(getContext(), R.string.failed_to_create_image_file, Toast.LENGTH_SHORT).show();
                return null;
            }

            // This throws IllegalArgumentException before the first layout pass. It sits outside
            // the inner catch, so that exception reaches the caller instead of showing a toast.
            Bitmap bm = getBitmap();
            try {
                // The result is not checked; FileOutputStream creates or truncates the file either
                // way.
                image.createNewFile();
                stream = new FileOutputStream(image); // overwrites this image in case it exists
                // write the bitmap data to the file
                if(bm.compress(Bitmap.CompressFormat.PNG, 0, stream))
                    Log.i("com_selvevel_fieldmove_clino", "Successfully wrote: " + image.getAbsolutePath());
                else
                    Log.w("com_selvevel_fieldmove_clino", "Failed to write: " + image.getAbsolutePath());
                stream.flush();
            } catch (Exception e) {
                // Any write failure ends in a toast and a null result; the finally block still
                // closes the stream if it was opened.
                Toast.makeText(getContext(), R.string.coule_not_write_to_file, Toast.LENGTH_SHORT).show();
                return null;
            }
        }finally{
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Tells the system about the new file so it can be found outside the app.
        PathHandler.notifyFileSystemChanged(getContext(), image);
        return Uri.fromFile(image);
    }

    /**
     * Allows sending the selected data to the stereonet plot
     * @param selectedData the selected data with which the stereonet plot will be updated based on
     */
    public void setSelectedData(long[] selectedData){
        // The native selection must be updated before the listeners are notified, because the
        // means they receive are read back from the native side.
        nativeSetSelectedData(selectedData);
        invalidate();

        notifyOnMeanValuesChangeListeners();
    }

    /**
     * Allows setting up if planes should be drawn or not
     * @param drawPlanes true to draw planes
     */
    public void setDrawPlanes(boolean drawPlanes){
        // Each setter changes only native state, so invalidate() is needed for the view to show
        // the change.
        nativeSetDrawPlanes(drawPlanes);
        invalidate();
    }

    /**
     * Determines if planes are drawn
     * @return true if planes will be drawn else false
     */
    public boolean getDrawPlanes() {
        return StereoNet.forHandle(m_nativeHandle).drawPlanes;
    }

    /**
     * Allows setting up if poles should be drawn or not
     * @param drawPoles true to draw poles
     */
    public void setDrawPoles(boolean drawPoles){
        nativeSetDrawPoles(drawPoles);
        invalidate();
    }

    /**
     * Determines if poles are drawn
     * @return true if poles will be drawn else false
     */
    public boolean getDrawPoles() {
        return StereoNet.forHandle(m_nativeHandle).drawPoles;
    }

    /**
     * Allows setting up if mean values should be drawn or not
     * @param drawMeanValues true to draw mean values
     */
    public void setDrawMeanValues(boolean drawMeanValues){
        nativeSetDrawMeanValues(drawMeanValues);
        invalidate();
    }

    /**
     * Determines if mean values are drawn
     * @return true if mean values will be drawn else false
     */
    public boolean getDrawMeanValues() {
        return StereoNet.forHandle(m_nativeHandle).drawMeanValues;
    }

    /**
     * Sets if the mean values / data is plotted in an equal area scale or equal angle scale
     * @param equalAreaScaling true to set data to be plotted in an equal area scale else
     *                         data is plotted in an equal angle scale
     */
    public void setEqualAreaScaling(boolean equalAreaScaling){
        nativeSetEqualAreaScaling(equalAreaScaling);
        invalidate();
    }

    /**
     * Determine if the mean values / data is plotted in an equal area scale or equal angle scale
     * @return true if the data is plotted in an equal area scale
     */
    public boolean getEqualAreaScaling() {
        return StereoNet.forHandle(m_nativeHandle).equalArea;
    }

    /**
     * Null and duplicate listeners are ignored; the list is only created when the first listener
     * is added.
     */
    public void addOnMeanValuesChangeListener(OnMeanValuesChangeListener listener){
        if(listener == null)
            return;

        if(m_meanValuesChangeListeners == null)
            m_meanValuesChangeListeners = new ArrayList<>();

        if(!m_meanValuesChangeListeners.contains(listener))
            m_meanValuesChangeListeners.add(listener);
    }

    /**
     * Removing null or a listener that was never added does nothing.
     */
    public void removeOnMeanValuesChangeListener(OnMeanValuesChangeListener listener){
        if(listener != null){
            if(m_meanValuesChangeListeners != null &&
                    !m_meanValuesChangeListeners.isEmpty() &&
                    m_meanValuesChangeListeners.contains(listener)){
                m_meanValuesChangeListeners.remove(listener);
            }
        }
    }

    private void notifyOnMeanValuesChangeListeners(){
        // Listeners must not add or remove listeners inside their callback: the for-each over the
        // ArrayList would throw ConcurrentModificationException.
        if(m_meanValuesChangeListeners != null && !m_meanValuesChangeListeners.isEmpty()){
            float meanDip, meanAzimuth;
            // The means are read once before the loop, so every listener receives the same pair of
            // values.
            meanDip = getMeanDip();
            meanAzimuth = getMeanAzimuth();
            for(OnMeanValuesChangeListener l: m_meanValuesChangeListeners){
                l.onMeanValuesChanged(meanDip, meanAzimuth);
            }
        }
    }

    /**
     * Gets the mean dip value of the data currently selected
     * @return the mean dip value of the data currently selected
     */
    public float getMeanDip() {
        return StereoNet.forHandle(m_nativeHandle).meanPlane()[0];
    }

    /**
     * Gets the mean azimuth value of the data currently selected
     * @return the mean azimuth value of the data currently selected
     */
    public float getMeanAzimuth() {
        return StereoNet.forHandle(m_nativeHandle).meanPlane()[1];
    }

    // draws the stereonet plot to the canvas
    private void nativeOnDraw(Canvas canvas, Paint paint, float dp, int width, int height) {
        StereoNet.forHandle(m_nativeHandle).draw(canvas, paint, dp, width, height);
    }

    /**
     * Allows sending the selected data to the stereonet plot
     * @param selectedData the selected data with which the stereonet plot will be updated based on
     */
    private void nativeSetSelectedData(long[] selectedData) {
        StereoNet.forHandle(m_nativeHandle).setSelection(selectedData);
    }

    /**
     * Allows setting up if planes should be drawn or not
     * @param drawPlanes true to draw planes
     */
    private void nativeSetDrawPlanes(boolean drawPlanes) {
        StereoNet.forHandle(m_nativeHandle).drawPlanes = drawPlanes;
    }

    /**
     * Allows setting up if poles should be drawn or not
     * @param drawPoles true to draw poles
     */
    private void nativeSetDrawPoles(boolean drawPoles) {
        StereoNet.forHandle(m_nativeHandle).drawPoles = drawPoles;
    }

    /**
     * Allows setting up if mean values should be drawn or not
     * @param drawMeanValues true to draw mean values
     */
    private void nativeSetDrawMeanValues(boolean drawMeanValues) {
        StereoNet.forHandle(m_nativeHandle).drawMeanValues = drawMeanValues;
    }

    /**
     * Sets if the mean values / data is plotted in an equal area scale or equal angle scale
     * @param equalAreaScaling true to set data to be plotted in an equal area scale else
     *                         data is plotted in an equal angle scale
     */
    private void nativeSetEqualAreaScaling(boolean equalAreaScaling) {
        StereoNet.forHandle(m_nativeHandle).equalArea = equalAreaScaling;
    }
}
