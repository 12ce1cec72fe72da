// Stand-in for osmdroid's XYTileSource: keeps the tile source's name, zoom range, tile size,
// file ending and base URLs (the stand-in fetches no tiles).
package org.osmdroid.tileprovider.tilesource;

import org.osmdroid.ResourceProxy;

public class XYTileSource implements ITileSource {

	private final String mName;
	private final ResourceProxy.string mResourceId;
	private final int mMinimumZoomLevel;
	private final int mMaximumZoomLevel;
	private final int mTileSizePixels;
	private final String mImageFilenameEnding;
	private final String[] mBaseUrl;

	public XYTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel, int aZoomMaxLevel,
			int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
		mName = aName;
		mResourceId = aResourceId;
		mMinimumZoomLevel = aZoomMinLevel;
		mMaximumZoomLevel = aZoomMaxLevel;
		mTileSizePixels = aTileSizePixels;
		mImageFilenameEnding = aImageFilenameEnding;
		mBaseUrl = aBaseUrl;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}

	@Override
	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}
}
