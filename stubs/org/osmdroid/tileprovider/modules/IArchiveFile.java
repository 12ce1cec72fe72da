// Stand-in for osmdroid's IArchiveFile: an archive of map tiles (the stand-in reads no tiles).
package org.osmdroid.tileprovider.modules;

public interface IArchiveFile {
}
