// Stand-in for osmdroid's MyLocationOverlay (3.0.8): keeps the last fix and draws it through
// drawMyLocation, with the person and arrow bitmaps from the ResourceProxy. No compass.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MyLocationOverlay extends Overlay {

	protected final Paint mPaint = new Paint();
	protected final Paint mCirclePaint = new Paint();
	protected final Bitmap PERSON_ICON;
	protected final Bitmap DIRECTION_ARROW;
	protected final float DIRECTION_ARROW_CENTER_X;
	protected final float DIRECTION_ARROW_CENTER_Y;
	protected boolean mDrawAccuracyEnabled = true;

	private final MapView mMapView;
	private final Point mMapCoords = new Point();
	private Location mLocation;
	private boolean mCompassEnabled = true;

	public MyLocationOverlay(Context ctx, MapView mapView, ResourceProxy pResourceProxy) {
		mMapView = mapView;
		mPaint.setAntiAlias(true);
		mCirclePaint.setAntiAlias(true);
		PERSON_ICON = pResourceProxy.getBitmap(ResourceProxy.bitmap.person);
		DIRECTION_ARROW = pResourceProxy.getBitmap(ResourceProxy.bitmap.direction_arrow);
		DIRECTION_ARROW_CENTER_X = DIRECTION_ARROW.getWidth() / 2f;
		DIRECTION_ARROW_CENTER_Y = DIRECTION_ARROW.getHeight() / 2f;
	}

	public void disableCompass() {
		mCompassEnabled = false;
	}

	public void setDrawAccuracyEnabled(boolean drawAccuracyEnabled) {
		mDrawAccuracyEnabled = drawAccuracyEnabled;
	}

	/** Keeps the fix and redraws the map. */
	public void onLocationChanged(Location location) {
		mLocation = location;
		mMapView.postInvalidate();
	}

	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) {
		if (shadow || mLocation == null) return;
		drawMyLocation(c, osmv, mLocation, new GeoPoint(mLocation.getLatitude(), mLocation.getLongitude()));
	}

	/** Draws PERSON_ICON centred on the location. */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation) {
		// Unlike osmdroid, which draws an accuracy circle when mDrawAccuracyEnabled is set and the
		// direction arrow for a fix with a bearing, this stub draws only PERSON_ICON, so
		// setDrawAccuracyEnabled changes nothing.
		mapView.getProjection().toMapPixels(myLocation, mMapCoords);
		canvas.drawBitmap(PERSON_ICON, mMapCoords.x - PERSON_ICON.getWidth() / 2f,
				mMapCoords.y - PERSON_ICON.getHeight() / 2f, mPaint);
	}
}
