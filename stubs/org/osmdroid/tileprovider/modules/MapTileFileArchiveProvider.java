// Stand-in for osmdroid's MapTileFileArchiveProvider: keeps the archives a tile source reads from.
package org.osmdroid.tileprovider.modules;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileFileArchiveProvider extends MapTileModuleProviderBase {

	private final IRegisterReceiver mRegisterReceiver;
	private final ITileSource mTileSource;
	private final IArchiveFile[] mArchiveFiles;

	public MapTileFileArchiveProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource,
			IArchiveFile[] pArchives) {
		mRegisterReceiver = pRegisterReceiver;
		mTileSource = pTileSource;
		// Only stored here; osmdroid's provider reads tiles from these archives.
		mArchiveFiles = pArchives;
	}
}
