package com.selvevel.fieldmove.clino.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Symbol;

/**
 * Square view that draws, through native code, a datum, a locality, or a stand-alone symbol built
 * from icon, azimuth, inclination and colour.
 */
public class SymbolView extends View{

    private Paint m_paint;
    private float m_1dp;
    private int m_width;
    private int m_height;
    private Datum m_data;
    private Locality m_locality;
    private boolean m_drawBackground = false;
    private Symbol.Icon m_icon = Symbol.Icon.BEDDING;
    private String m_colour = "#000000";
    private String m_backgroundColour = "#FFFFFF";
    /**
     * These defaults are drawn only when neither a datum nor a locality is set.
     */
    private float m_azimuth = 135, m_inclination = 45;
    // the native library is not loaded in the layout editor preview, so no handle is requested there
    private final long m_nativeHandle = isInEditMode() ? 0L : getNativeHandle();

    // default constructor, necessary for Android API native view constructor
    public SymbolView(Context context) {
        super(context);
        init();
    }

    // default constructor, necessary for Android API native view constructor
    public SymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // default constructor, necessary for Android API native view constructor
    public SymbolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /*
     * Create an instance of SymbolView to be cached and its DrawingCache retrieved, Bitmap
     * eventually needed from caller
     */
    public static SymbolView createSymbolViewForBitMap(Context context){
        // The instance is never attached to a window, so it is drawn only if the caller measures
        // and lays it out.
        final SymbolView instance = new SymbolView(context);
        instance.setDrawingCacheEnabled(true);

        return instance;
    }

    /**
     * Retrieves the native symbol painter handle of the current project
     * @return the native handle of the symbol painter
     */
    private long getNativeHandle(){
        return ModelManager.INSTANCE.project().getSymbolPainterHandle();
    }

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
        // cannot measure compass clino in an unspecified bounds area, reject drawing
        if(widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)
            throw new IllegalArgumentException("CompassClino cannot handle unspecified bounds!");

        // the view is square, use the width if it is known and the height is unknown or larger
        int side = heightSize;
        // Same rule as the stereonet: for example, widthSize 200 with 8 padding on each side gives
        // minW 184, which wins over a heightSize of 300.
        if(widthMode != MeasureSpec.UNSPECIFIED && (heightMode == MeasureSpec.UNSPECIFIED || minW < heightSize))
            side = minW;
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        m_width = width;
        m_height = height;
        invalidate();
    }

    private Paint getPaint(){
        return m_paint;
    }

    @Override
    protected void onDraw(Canvas canvas){
        // the native library is not loaded in the layout editor preview, so skip drawing there
        if(!isInEditMode())
            if(m_data != null){ // represent datum / data
                onNativeDrawData(canvas, m_paint, m_data.nativeHandle(), m_backgroundColour, m_drawBackground, m_1dp, m_width, m_height);
            }else{
                if(m_locality != null)// represent locality
                    onNativeDrawLocality(canvas, m_paint, m_locality.nativeHandle(), m_backgroundColour, m_drawBackground, m_1dp, m_width, m_height);
                else
                    // draw the current symbol information
                    onNativeDrawSymbol(canvas, m_paint, m_icon.ordinal(), m_azimuth, m_inclination,
                            m_colour, m_backgroundColour, m_drawBackground, m_1dp, m_width, m_height);
            }
    }
    /**
     * Displays the given datum on this SymbolView, replacing any locality shown
     * @param data the datum to display
     */
    public void setData(Datum data){
        // Passing null here clears both the datum and the locality, so the view falls back to
        // drawing the symbol fields.
        m_data = data;
        m_locality = null;
        invalidate();
    }

    /**
     * Clears the datum, so a locality shown after a datum is not hidden by the datum precedence in
     * onDraw.
     */
    public void setLocality(Locality locality){
        m_data = null;
        m_locality = locality;
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground){
        m_drawBackground = drawBackground;
        invalidate();
    }

    public void setIcon(Symbol.Icon icon){
        m_icon = icon;
        invalidate();
    }

    /**
     * The string is passed unchanged to the native painter, in the same form as the default
     * "#000000".
     */
    public void setColour(String colour){
        m_colour = colour;
        invalidate();
    }

    public void setBackgroundColour(String backgroundColour){
        m_backgroundColour = backgroundColour;
        invalidate();
    }

    public void setAzimuth(float azimuth){
        m_azimuth = azimuth;
        invalidate();
    }

    public void setInclination(float inclination){
        m_inclination = inclination;
        invalidate();
    }

    /**
     * Get a Bitmap of said size
     * @return the bitmap of the SymbolView
     */
    public Bitmap getBitmap(int width, int height){
        if(width <= 0 || height <= 0)
            throw new IllegalArgumentException("Width and height must be greater than 0");
        // dpi adjustment, to allow for better bigger size, aka high quality
        final float bitmapDp = m_1dp;

        // Truncates like the stereonet version. For example, 48 at density 3.5 gives 168, and 49
        // gives 171.5, which becomes 171.
        width *= bitmapDp;
        height *= bitmapDp;
        final Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bm);
        if(m_data != null){ // represent datum / data
            // Uses the same branch order as onDraw, so the bitmap shows what the view would show.
            onNativeDrawData(cv, m_paint, m_data.nativeHandle(), m_backgroundColour, m_drawBackground, m_1dp, width, height);
        }else{
            if(m_locality != null)// represent locality
                onNativeDrawLocality(cv, m_paint, m_locality.nativeHandle(), m_backgroundColour, m_drawBackground, m_1dp, width, height);
            else
                // draw the current symbol information
                onNativeDrawSymbol(cv, m_paint, m_icon.ordinal(), m_azimuth, m_inclination,
                        m_colour, m_backgroundColour, m_drawBackground, m_1dp, width, height);
        }
        return bm;
    }

    private void onNativeDrawData(Canvas cv, Paint paint, long nativeHandle, String backColour, boolean drawBackground, float dp, int width, int height) {
        Datum datum = m_data != null && m_data.nativeHandle() == nativeHandle ? m_data : SymbolPainter.datum(nativeHandle);
        SymbolPainter.drawDatum(cv, paint, m_nativeHandle, null, datum, backColour, drawBackground, dp, width, height);
    }

    private void onNativeDrawLocality(Canvas cv, Paint paint, long nativeHandle, String backColour, boolean drawBackground, float dp, int width, int height) {
        Locality locality = m_locality != null && m_locality.nativeHandle() == nativeHandle ? m_locality : SymbolPainter.locality(nativeHandle);
        SymbolPainter.drawLocality(cv, paint, locality, backColour, drawBackground, dp, width, height);
    }

    private void onNativeDrawSymbol(Canvas cv, Paint paint, int iconIndex, float azimuth, float inclination,
                                           String colour, String backColour, boolean drawBackground, float dpi, int width, int height) {
        SymbolPainter.drawSymbol(cv, paint, iconIndex, azimuth, inclination, colour, backColour, drawBackground, dpi, width, height);
    }
}
