// Stand-in for osmdroid's Overlay: something the stand-in MapView draws and offers taps to.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public abstract class Overlay {

	/** Called twice per frame by the map view: the shadow pass, then the normal one. */
	public abstract void draw(Canvas c, MapView osmv, boolean shadow);

	/** Returns true when the overlay handled the tap. */
	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		return false;
	}
}
