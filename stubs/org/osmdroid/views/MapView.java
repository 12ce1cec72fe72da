// Stand-in for osmdroid's MapView (3.0.8 plus the touch callback): a plain View keeping zoom,
// centre and overlays. It draws its overlays on a plain background and no tiles; a single tap
// goes to the overlays, a long press to the MapViewTouchCallback.
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import microsoft.mappoint.TileSystem;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	public interface MapViewTouchCallback {
		boolean onLongPress(MotionEvent event);
	}

	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private int mZoomLevel;
	private final GeoPoint mCenter = new GeoPoint(0, 0);
	private final List<Overlay> mOverlays = new ArrayList<>();
	private final MapController mController;
	private final Projection mProjection = new Projection();
	private final GestureDetector mGestureDetector;
	private MapViewTouchCallback mTouchCallback;
	private boolean mBuiltInZoomControls;
	private boolean mMultiTouchControls;

	/**
	 * tileSizePixels and resourceProxy are ignored in this stub, unlike osmdroid, which uses them
	 * to load and draw tiles.
	 */
	public MapView(Context context, int tileSizePixels, ResourceProxy resourceProxy, MapTileProviderBase tileProvider) {
		super(context);
		mMinimumZoomLevel = tileProvider.getTileSource().getMinimumZoomLevel();
		mMaximumZoomLevel = tileProvider.getTileSource().getMaximumZoomLevel();
		mZoomLevel = mMinimumZoomLevel;
		mController = new MapController(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = mOverlays.size() - 1; i >= 0; i--) {
					if (mOverlays.get(i).onSingleTapUp(e, MapView.this)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mTouchCallback != null) {
					mTouchCallback.onLongPress(e);
				}
			}
		});
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public List<Overlay> getOverlayManager() {
		return mOverlays;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public IGeoPoint getMapCenter() {
		return new GeoPoint(mCenter.getLatitudeE6(), mCenter.getLongitudeE6());
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored here; osmdroid shows zoom buttons when this is on.
		mBuiltInZoomControls = on;
	}

	public void setMultiTouchControls(boolean on) {
		// Only stored here; osmdroid enables pinch zooming when this is on.
		mMultiTouchControls = on;
	}

	/** The callback hears long presses; null clears it. */
	public void setMapViewTouchCallback(MapViewTouchCallback callback) {
		mTouchCallback = callback;
	}

	int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(mMinimumZoomLevel, Math.min(mMaximumZoomLevel, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	void setCenter(int latitudeE6, int longitudeE6) {
		mCenter.setCoordsE6(latitudeE6, longitudeE6);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/** View pixels and points, through the Web-Mercator pixels at the current zoom. */
	public class Projection {

		private final Point mCenterPixels = new Point();
		private final Point mPixels = new Point();

		private Point centerPixels() {
			return TileSystem.LatLongToPixelXY(mCenter.getLatitudeE6() / 1E6, mCenter.getLongitudeE6() / 1E6,
					mZoomLevel, mCenterPixels);
		}

		public IGeoPoint fromPixels(float x, float y) {
			Point center = centerPixels();
			return TileSystem.PixelXYToLatLong((int) (center.x + x - getWidth() / 2f),
					(int) (center.y + y - getHeight() / 2f), mZoomLevel, null);
		}

		/** The point in the view pixels the overlays draw in. */
		public Point toMapPixels(GeoPoint in, Point reuse) {
			Point out = reuse == null ? new Point() : reuse;
			Point center = centerPixels();
			TileSystem.LatLongToPixelXY(in.getLatitudeE6() / 1E6, in.getLongitudeE6() / 1E6, mZoomLevel, mPixels);
			out.x = mPixels.x - center.x + getWidth() / 2;
			out.y = mPixels.y - center.y + getHeight() / 2;
			return out;
		}
	}
}
