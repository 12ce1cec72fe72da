/*
 * Shows the stored base maps, each row holding the map's name, its humanised path and the zoom
 * range read from its MBTiles file. Rows reuse their child views through a holder kept in the view
 * tag. setMapChecked rewrites the active flag on every item and refreshes the list, so at most one
 * map is active afterwards. contains matches maps by path.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.BaseMap;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.util.List;

import org.osmdroid.tileprovider.modules.MBTilesFileArchive;

/**
 * The adapter for the maps list view
 */
public class MapListAdapter extends ArrayAdapter<BaseMap> {

  static class MapViewHolder {
    TextView mapName;
    TextView path;
    TextView zoomLevel;

    RadioButton radioButton;

  }

  private Context m_context;
  private LayoutInflater m_inflater;
  private int m_resource;

  /**
   * Create a map list adapter
   * 
   * @param context
   * @param textViewResourceId
   * @param items
   */
  public MapListAdapter(Context context, int textViewResourceId, List<BaseMap> items) {
    // The superclass receives the map_name view id, while m_resource keeps the layout that getView
    // actually inflates.
    super(context, R.id.map_name, items);

    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_context = context;
    m_resource = textViewResourceId;
  }

  /**
   * Creates a view showing the map's name, path and zoom levels.
   */
  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    MapViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(m_resource, parent, false);
      holder = new MapViewHolder();
      holder.mapName = view.findViewById(R.id.map_name);
      holder.path = view.findViewById(R.id.map_path);
      holder.zoomLevel = view.findViewById(R.id.map_zoom_level);
      view.setTag(holder);
    } else {
      holder = (MapViewHolder) view.getTag();
    }

    final BaseMap map = getItem(position);
    holder.mapName.setText(map.name);

    // The stored path is opened as an MBTiles archive on every bind. An SQLiteException replaces
    // only the zoom text with the error message, and the name and path set above stay shown.
    final File file = new File(map.path);
    final String path = PathHandler.humaniseExternalStorage(m_context.getResources(), file);
    holder.path.setText(path);
    try {
      final MBTilesFileArchive archive = MBTilesFileArchive.getDatabaseFileArchive(file);
      final String zoomMessage = m_context.getString(R.string.zoom_level);
      final int minZoom = archive.getMinZoomLevel();
      final int maxZoom = archive.getMaxZoomLevel();

      String zoomLevelText;
      if (minZoom != maxZoom)
        zoomLevelText = zoomMessage + " " + minZoom + " - " + maxZoom;
      else if (minZoom != -1)
        zoomLevelText = zoomMessage + " " + minZoom;
      else
        zoomLevelText = m_context.getString(R.string.mbtiles_error);
      holder.zoomLevel.setText(zoomLevelText);
    } catch (SQLiteException e) {
      holder.zoomLevel.setText(m_context.getString(R.string.mbtiles_error));
    }
    return view;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void setMapChecked(int position) {
    for (int i = 0; i < getCount(); i++) {
      BaseMap item = getItem(i);
      // Exactly one item ends active when position is within 0 to getCount() minus one. Any
      // position outside that range leaves every map inactive.
      item.setActive(i == position);
    }
    notifyDataSetChanged();
  }

  public boolean contains(BaseMap map) {
    for (int i = 0; i < getCount(); i++) {
      BaseMap m = getItem(i);
      // Two maps count as the same when their path strings hold equal characters, whatever their
      // names, and both paths must be non-null.
      if (map.path.contentEquals(m.path)) {
        return true;
      }
    }
    return false;
  }

}
