// Stand-in for osmdroid's SimpleRegisterReceiver: a register receiver over a context.
package org.osmdroid.tileprovider.util;

import android.content.Context;

import org.osmdroid.tileprovider.IRegisterReceiver;

public class SimpleRegisterReceiver implements IRegisterReceiver {

	private final Context mContext;

	public SimpleRegisterReceiver(Context pContext) {
		mContext = pContext;
	}
}
