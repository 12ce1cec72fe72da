package com.selvevel.fieldmove.clino.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;

import com.selvevel.fieldmove.clino.R;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * A custom OSMDroid location overlay that draws the person icon at its anchor
 * point, so it is placed correctly on the location.
 */
public class BetterLocationOverlay extends MyLocationOverlay {

	private PointF m_anchor = new PointF(0, 0);
	private final float[] mMatrixValues = new float[9];
	private final Point mMapCoords = new Point();
	private final Matrix mMatrix = new Matrix();
	private final Matrix directionRotater = new Matrix();

	/**
	 * Class constructor
	 *
	 * @param ctx app context
	 * @param mapView map view to assign to
	 * @param pResourceProxy resource proxy to use for loading resources
	 */
	public BetterLocationOverlay(Context ctx, MapView mapView, ResourceProxy pResourceProxy) {
		super(ctx, mapView, pResourceProxy);
		mCirclePaint.setColor(ctx.getResources().getColor(R.color.mve_primary_app_colour));
		// Centres the icon on the location.
		anchor(0.5f, 0.5f);
	}

	/**
	 * Sets the anchor of the marker. You can specify the anchor as
	 * a relative (0..1) horizontal and vertical offset from the top-left corner of the icon.
	 * The constructor anchors the icon at its centre.
	 */
	public void anchor(float anchorU, float anchorV) {
		float dw = (float) PERSON_ICON.getWidth();
		float dh = (float) PERSON_ICON.getHeight();
		// Converts the relative anchor to a pixel offset with rounding. For a 48 px wide icon at
		// 0.5 this gives 24.5.
		final float offsetU = (dw * anchorU) + .5f;
		final float offsetV = (dh * anchorV) + .5f;
		m_anchor = new PointF(offsetU, offsetV);
	}

	@Override
	protected void drawMyLocation(final Canvas canvas, final MapView mapView, final Location lastFix, final GeoPoint myLocation) {
		mapView.getProjection().toMapPixels(myLocation, mMapCoords);


		if (mDrawAccuracyEnabled) {
			float radius;
			// Accuracy in metres divided by metres per pixel gives the radius in pixels. For
			// example, 20 m at 2 m/px gives 10 px.
			radius = lastFix.getAccuracy() / (float) TileSystem
					.GroundResolution(lastFix.getLatitude(), mapView.getZoomLevel());
			// A faint fill and then a stronger outline use the same paint, so the style and alpha
			// are set before each draw.
			mCirclePaint.setAlpha(50);
			mCirclePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, this.mCirclePaint);
			mCirclePaint.setAlpha(150);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, this.mCirclePaint);
		}

		// The canvas scale is read so the icon can be unscaled and keep a constant screen size
		// while the map is scaled.
		canvas.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);

		if (lastFix.hasBearing()) {
			// The order matters: rotate about the arrow centre, move that centre to the origin,
			// undo the canvas scale, then move it to the location.
			this.directionRotater.setRotate(lastFix.getBearing(), DIRECTION_ARROW_CENTER_X, DIRECTION_ARROW_CENTER_Y);
			this.directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X, -DIRECTION_ARROW_CENTER_Y);
			this.directionRotater.postScale(1.0f / mMatrixValues[Matrix.MSCALE_X], 1.0f / mMatrixValues[Matrix.MSCALE_Y]);
			this.directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
			canvas.drawBitmap(DIRECTION_ARROW, this.directionRotater, mPaint);
		}
		else {
			// Moves the anchor point to the origin before scaling, so the anchor lands on the
			// location.
			this.directionRotater.setTranslate(-m_anchor.x, -m_anchor.y);
			this.directionRotater.postScale(1.0f / mMatrixValues[Matrix.MSCALE_X], 1.0f / mMatrixValues[Matrix.MSCALE_Y]);
			this.directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
			canvas.drawBitmap(PERSON_ICON, this.directionRotater, mPaint);
		}
	}
}
