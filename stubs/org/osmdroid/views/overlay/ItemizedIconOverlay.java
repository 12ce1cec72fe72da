// Stand-in for osmdroid's ItemizedIconOverlay: draws each item's marker at its point, placed by its
// hotspot, and hands a tap on a marker to the item gesture listener.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

import java.util.List;

public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnItemGestureListener<T> {
		boolean onItemSingleTapUp(int index, T item);

		boolean onItemLongPress(int index, T item);
	}

	protected final List<Item> mItemList;
	protected OnItemGestureListener<Item> mOnItemGestureListener;
	private final Drawable mDefaultMarker;
	private final Point mPoint = new Point();
	private final Rect mRect = new Rect();

	public ItemizedIconOverlay(List<Item> pList, Drawable pDefaultMarker,
			OnItemGestureListener<Item> pOnItemGestureListener, ResourceProxy pResourceProxy) {
		mItemList = pList;
		mDefaultMarker = pDefaultMarker;
		mOnItemGestureListener = pOnItemGestureListener;
	}

	public boolean addItem(Item item) {
		return mItemList.add(item);
	}

	public boolean removeItem(Item item) {
		return mItemList.remove(item);
	}

	public void removeAllItems() {
		mItemList.clear();
	}

	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) {
		if (shadow) return;
		// Drawn first to last, so later items cover earlier ones, whereas osmdroid draws backward
		// to put index 0 in front.
		for (Item item : mItemList) {
			Drawable marker = placeMarker(item, osmv);
			if (marker != null) {
				marker.setBounds(mRect);
				marker.draw(c);
			}
		}
	}

	/**
	 * Taps only: unlike osmdroid, which passes long presses to onItemLongPress, this stub never
	 * calls that method.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		for (int i = mItemList.size() - 1; i >= 0; i--) {
			Item item = mItemList.get(i);
			if (placeMarker(item, mapView) != null && mRect.contains((int) e.getX(), (int) e.getY())
					&& mOnItemGestureListener.onItemSingleTapUp(i, item)) {
				return true;
			}
		}
		return false;
	}

	/** Puts the item's marker bounds into mRect; null when the item has no point or marker. */
	private Drawable placeMarker(Item item, MapView mapView) {
		Drawable marker = item.mMarker != null ? item.mMarker : mDefaultMarker;
		if (item.getPoint() == null || marker == null) return null;
		mapView.getProjection().toMapPixels(item.getPoint(), mPoint);
		int w = Math.max(marker.getIntrinsicWidth(), 0);
		int h = Math.max(marker.getIntrinsicHeight(), 0);
		OverlayItem.HotspotPlace place = item.mHotspotPlace != null ? item.mHotspotPlace : OverlayItem.HotspotPlace.BOTTOM_CENTER;
		switch (place) {
			case CENTER:
				mRect.set(mPoint.x - w / 2, mPoint.y - h / 2, mPoint.x - w / 2 + w, mPoint.y - h / 2 + h);
				break;
			case UPPER_LEFT_CORNER:
				mRect.set(mPoint.x, mPoint.y, mPoint.x + w, mPoint.y + h);
				break;
			default:
				mRect.set(mPoint.x - w / 2, mPoint.y - h, mPoint.x - w / 2 + w, mPoint.y);
				break;
		}
		return marker;
	}
}
