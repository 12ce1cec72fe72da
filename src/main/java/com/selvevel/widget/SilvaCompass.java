/*
 * Supplies the drawable resource ids that AbstractCompass asks for through its overridable hooks:
 * the background, the declinator and the north arrow images.
 */
package com.selvevel.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SilvaCompass extends AbstractCompass {

	public SilvaCompass(Context context) {
		super(context);
	}
	
	public SilvaCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each hook returns a fixed id, so every instance of this class uses the same images.
	 */
	@Override
	protected int compassBackgroundResource(){
		return R.drawable.compass_background;
	}
	
	@Override
	protected int compassDeclinatorResource(){
		return R.drawable.compass_declinator;
	}

	@Override
	protected int compassNorthArrowResource(){
		return R.drawable.compass_north_arrow;
	}

}
