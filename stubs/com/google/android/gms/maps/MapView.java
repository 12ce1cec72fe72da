// Stand-in for Google Maps' MapView: a FrameLayout holding one stand-in GoogleMap. It draws no map;
// a long press goes to the map's long-click listener, a tap on a marker to its info-window listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap m_map;
	private final GestureDetector m_gestureDetector;
	private boolean m_resumed;

	public MapView(Context context, GoogleMapOptions options) {
		super(context);
		m_map = new GoogleMap(this);
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return m_map.onTap(e.getX(), e.getY());
			}

			@Override
			public void onLongPress(MotionEvent e) {
				m_map.onLongPress(e.getX(), e.getY());
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		m_resumed = true;
	}

	public void onPause() {
		m_resumed = false;
	}

	public void onDestroy() {
		m_resumed = false;
	}

	public void onLowMemory() {
	}

	/** Posts onMapReady on the main looper, always with this view's one map. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(m_map);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_gestureDetector.onTouchEvent(event);
	}
}
