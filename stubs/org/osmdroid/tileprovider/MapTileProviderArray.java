// Stand-in for osmdroid's MapTileProviderArray: keeps its tile source and module providers.
package org.osmdroid.tileprovider;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProviderArray extends MapTileProviderBase {

	private final IRegisterReceiver mRegisterReceiver;
	private final MapTileModuleProviderBase[] mTileProviderList;

	public MapTileProviderArray(ITileSource pTileSource, IRegisterReceiver aRegisterReceiver,
			MapTileModuleProviderBase[] pTileProviderArray) {
		super(pTileSource);
		// Only stored here; osmdroid fetches tiles through these providers.
		mRegisterReceiver = aRegisterReceiver;
		mTileProviderList = pTileProviderArray;
	}
}
