// Stand-in for osmdroid's DefaultResourceProxyImpl: gives small plain generated bitmaps.
package org.osmdroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class DefaultResourceProxyImpl implements ResourceProxy {

	public DefaultResourceProxyImpl(Context pContext) {
	}

	@Override
	public Bitmap getBitmap(bitmap pResId) {
		// Ignores pResId; osmdroid returns that resource's own image.
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		return bitmap;
	}
}
