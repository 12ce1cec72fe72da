// Stand-in for osmdroid's MapTileProviderBase: a tile provider over a tile source (the stand-in
// map view draws no tiles, so it only gives the source).
package org.osmdroid.tileprovider;

import org.osmdroid.tileprovider.tilesource.ITileSource;

public abstract class MapTileProviderBase {

	private final ITileSource mTileSource;

	protected MapTileProviderBase(ITileSource pTileSource) {
		mTileSource = pTileSource;
	}

	public ITileSource getTileSource() {
		return mTileSource;
	}
}
