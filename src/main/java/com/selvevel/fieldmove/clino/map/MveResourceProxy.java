package com.selvevel.fieldmove.clino.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvevel.fieldmove.clino.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

/**
 * The class is used to replace the app default resource proxy implementation
 */
public class MveResourceProxy extends DefaultResourceProxyImpl {

	private Context m_context;

	/**
	 * Class constructor
	 *
	 * @param pContext app context
	 */
	public MveResourceProxy(Context pContext) {
		super(pContext);
		m_context = pContext;
	}

	@Override
	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		switch (pResId) {
			// Person and direction arrow share one drawable, so the heading arrow looks the same
			// as the location icon.
			case person:
			case direction_arrow:
				return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_my_location);
			default:
				// Every other requested bitmap becomes the warning icon. Each call decodes a new
				// bitmap.
				return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.ic_alerts_and_states_warning);
		}
	}
}
