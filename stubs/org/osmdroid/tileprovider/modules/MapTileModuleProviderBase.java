// Stand-in for osmdroid's MapTileModuleProviderBase: one source module of a tile provider.
package org.osmdroid.tileprovider.modules;

public abstract class MapTileModuleProviderBase {
}
