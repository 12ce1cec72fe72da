package com.selvevel.fieldmove.clino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ImageView that tells its listeners when its size changes, so an image can be decoded to the
 * size it is laid out at. A listener is told once and then dropped.
 */
public class SizeAwareImageView extends ImageView
{
	public interface OnSizeChangeListener
	{
		void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight);
	}

	private final List<OnSizeChangeListener> m_listeners = new ArrayList<OnSizeChangeListener>();

	public SizeAwareImageView(Context context)
	{
		super(context);
	}

	public SizeAwareImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SizeAwareImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void addOnSizeChangeListener(OnSizeChangeListener listener)
	{
		m_listeners.add(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		List<OnSizeChangeListener> listeners = new ArrayList<OnSizeChangeListener>(m_listeners);
		m_listeners.clear();
		for (OnSizeChangeListener listener : listeners)
		{
			listener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
