// Stand-in for osmdroid's ITileSource: a tile set with its zoom range.
package org.osmdroid.tileprovider.tilesource;

public interface ITileSource {

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();
}
