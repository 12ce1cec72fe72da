// Stand-in for osmdroid's ResourceProxy: where the map's overlays get their bitmaps.
package org.osmdroid;

import android.graphics.Bitmap;

public interface ResourceProxy {

	enum string {
		offline_mode
	}

	enum bitmap {
		person, direction_arrow
	}

	Bitmap getBitmap(bitmap pResId);
}
