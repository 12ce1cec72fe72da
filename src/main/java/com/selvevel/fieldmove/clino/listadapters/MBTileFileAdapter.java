/*
 * Lists files for choosing a map. A directory becomes a row with its name. Any other file becomes
 * an MBTiles map row with its name, humanised path and zoom range read from the archive. getView
 * picks one of two row layouts through getItemViewType, and each view type keeps its own holder
 * class, so a recycled row is cast back to the holder of the type it was built as. The archive is
 * opened again on every bind. An SQLiteException while reading it leaves the row showing an error
 * message instead of ending the bind.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;

import org.osmdroid.tileprovider.modules.MBTilesFileArchive;

/**
 * The adapter for mbtile files
 */
public class MBTileFileAdapter extends ArrayAdapter<File> {

  static class DirectoryViewHolder {
    TextView directoryName;
  }

  static class MapViewHolder {
    TextView mapName;
    TextView path;
    TextView zoomLevel;
  }

  private static final int DIRECTORY_ITEM_RESOURCE = R.layout.maps__directory_item;
  private static final int MBTILE_ITEM_RESOURCE = R.layout.maps__mbtile_item;
  /**
   * Both values must lie between 0 and getViewTypeCount() minus one, because the list uses them to
   * decide which recycled rows it passes back for a position.
   */
  private static final int VIEW_TYPE_DIRECTORY = 0, VIEW_TYPE_MBTILES_FILE = 1;

  private Context m_context;
  private LayoutInflater m_inflater;

  /**
   * Create the adapter
   * 
   * @param context
   * @param textViewResourceId
   */
  public MBTileFileAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    m_context = context;
    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    switch (getItemViewType(position)) {
    case VIEW_TYPE_DIRECTORY:
      return getDirectoryView(position, convertView, parent);
    case VIEW_TYPE_MBTILES_FILE:
      return getMBTileFileView(position, convertView, parent);
    default:
      return null;
    }
  }

  /**
   * Create a directory item view
   * 
   * @param position
   * @param view
   * @param parent
   * @return
   */
  private View getDirectoryView(final int position, View view, ViewGroup parent) {
    DirectoryViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(DIRECTORY_ITEM_RESOURCE, parent, false);
      holder = new DirectoryViewHolder();
      holder.directoryName = view.findViewById(R.id.directory_name);
      view.setTag(holder);
    } else {
      holder = (DirectoryViewHolder) view.getTag();
    }

    File dir = getItem(position);
    holder.directoryName.setText(dir.getName());
    return view;
  }

  /**
   * Create an mbtiles file item view
   * 
   * @param position
   * @param view
   * @param parent
   * @return
   */
  private View getMBTileFileView(final int position, View view, ViewGroup parent) {
    MapViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(MBTILE_ITEM_RESOURCE, parent, false);
      holder = new MapViewHolder();
      holder.mapName = view.findViewById(R.id.map_name);
      holder.path = view.findViewById(R.id.map_path);
      holder.zoomLevel = view.findViewById(R.id.map_zoom_level);
      view.setTag(holder);
    } else {
      holder = (MapViewHolder) view.getTag();
    }

    final File map = getItem(position);
    // The path is set before the archive is opened, so it is shown even when reading the file
    // fails.
    final String path = PathHandler.humaniseExternalStorage(m_context.getResources(), map);
    holder.path.setText(path);
    try {
      MBTilesFileArchive file = MBTilesFileArchive.getDatabaseFileArchive(map);
      holder.mapName.setText(file.getName());
      final String zoomMessage = m_context.getString(R.string.zoom_level);
      final int minZoom = file.getMinZoomLevel();
      final int maxZoom = file.getMaxZoomLevel();
      String zoomLevelText;
      // With min 5 and max 12 the row reads the zoom_level text followed by "5 - 12". With both at
      // 14 it reads the text followed by "14". With both at -1 the mbtiles_error text is shown
      // instead.
      if (minZoom != maxZoom)
        zoomLevelText = zoomMessage + " " + minZoom + " - " + maxZoom;
      else if (minZoom != -1)
        zoomLevelText = zoomMessage + " " + minZoom;
      else
        zoomLevelText = m_context.getString(R.string.mbtiles_error);
      holder.zoomLevel.setText(zoomLevelText);
    } catch (SQLiteException e) {
      // No name can be read, so a recycled row must not keep the previous map's name.
      holder.mapName.setText("");
      holder.zoomLevel.setText(m_context.getString(R.string.mbtiles_error));
    }
    return view;
  }

  @Override
  public int getItemViewType(int position) {
    // Directories become type 0, and every other file, whatever its extension, becomes type 1.
    if (getItem(position).isDirectory())
      return VIEW_TYPE_DIRECTORY;
    return VIEW_TYPE_MBTILES_FILE;
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an item's id changes when items before it are inserted or
    // removed.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }
}
