/*
 * Static helpers that turn a drawable resource into a rotated bitmap or drawable, and tint
 * drawables or bitmaps by multiplying their colour channels.
 */
package com.selvevel.fieldmove.clino.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {
	private BitmapUtils() {
	}
	
	public static Drawable getRotatedDrawable(Context context, float rotation, int resourceId) {
		return new BitmapDrawable(context.getResources(), getRotatedBitmap(context, rotation, resourceId));
	}
	
	public static Bitmap getRotatedBitmap(Context context, float rotation, int resourceId) {
		// Decode the resource
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), resourceId);
		// The mutable copy has the source's exact size and is cleared, so corners that the
		// rotation pushes outside that box are clipped, as when a non-square source is turned 90
		// degrees.
		Bitmap glyph = src.copy(Bitmap.Config.ARGB_8888, true);
		// Erase unwanted contents
		glyph.eraseColor(Color.TRANSPARENT);
		
		Canvas canvas = new Canvas(glyph);
		
		Matrix matrix = new Matrix();
		// The pivot uses integer division, so a 101-pixel-wide bitmap turns about x=50.
		matrix.setRotate(rotation, canvas.getWidth() / 2, canvas.getHeight() / 2);
		
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); 
		
		canvas.drawBitmap(src, matrix, paint);
		
		return glyph;
	}
	
	/**
	 * Applies the given colour to the given Drawable (mutated in place) and returns it.
	 */
	public static Drawable getColouredDrawable(Drawable src, int colour) {
		// mutate gives this drawable its own state, so the filter does not tint other drawables
		// loaded from the same resource.
		src.mutate();
		src.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
		return src;
	}
	
	/**
	 * Returns a Bitmap copy of the given Drawable with its colour set to the given colour.
	 */
	public static Bitmap getColouredBitmap(Drawable src, int colour) {
		getColouredDrawable(src, colour);
		// The cast throws unless src is a BitmapDrawable, and the call above has already tinted
		// src itself.
		Bitmap bitmapSrc = ((BitmapDrawable)src).getBitmap();
		Bitmap bitmap = bitmapSrc.copy(bitmapSrc.getConfig(), true);

		Canvas canvas = new Canvas(bitmap);

		// Multiplying by colour with nothing added scales each channel by colour/255: a red value
		// of 200 under a red of 0x80 becomes about 100.
		ColorFilter filter = new LightingColorFilter(colour, Color.argb(0x00, 0x00, 0x00, 0x00));
		Paint paint = new Paint();
		paint.setColorFilter(filter);
		canvas.drawBitmap(bitmap, 0f, 0f, paint);

		return bitmap;
	}

}
