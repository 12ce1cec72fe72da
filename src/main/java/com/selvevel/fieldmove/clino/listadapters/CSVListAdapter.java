/*
 * Shows a list of File items in two row layouts, one for directories and one for all other files,
 * chosen per item by isDirectory. getView asks getItemViewType for the row kind and hands off to
 * that kind's helper. The helper inflates a new row only when no recycled view is passed in. It
 * stores a holder with the row's TextView as the view's tag, and each row shows only the file
 * name.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;

import java.io.File;

/**
 * The adapter for directories and csv files
 */
public class CSVListAdapter extends ArrayAdapter<File> {

  /**
   * The holders keep the looked-up TextView in the row's tag, so a recycled row is refilled
   * without another findViewById.
   */
  static class DirectoryViewHolder {
    TextView directoryName;
  }

  static class FileViewHolder {
    TextView fileName;
  }

  private static final int DIRECTORY_ITEM_RESOURCE = R.layout.maps__directory_item;
  private static final int CSV_ITEM_RESOURCE = R.layout.dialog__csv_file_item;
  /**
   * These values are returned from getItemViewType. They must stay in the range 0 to
   * getViewTypeCount() - 1.
   */
  private static final int VIEW_TYPE_DIRECTORY = 0, VIEW_TYPE_CSV_FILE = 1;

  private LayoutInflater m_inflater;

  /**
   * Create the adapter. The id is not used to inflate rows: getView picks the layout by item type.
   * 
   * @param context
   * @param textViewResourceId
   */
  public CSVListAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    switch (getItemViewType(position)) {
    case VIEW_TYPE_DIRECTORY:
      return getDirectoryView(position, convertView, parent);
    case VIEW_TYPE_CSV_FILE:
      return getFileView(position, convertView, parent);
    default:
      return null;
    }
  }

  private View getDirectoryView(final int position, View view, ViewGroup parent) {
    DirectoryViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(DIRECTORY_ITEM_RESOURCE, parent, false);
      holder = new DirectoryViewHolder();
      holder.directoryName = view.findViewById(R.id.directory_name);
      view.setTag(holder);
    } else {
      // The cast depends on the list only passing back a row made for the same view type;
      // getViewTypeCount reporting both kinds is what keeps directory and file rows apart.
      holder = (DirectoryViewHolder) view.getTag();
    }

    holder.directoryName.setText(getItem(position).getName());
    return view;
  }

  private View getFileView(final int position, View view, ViewGroup parent) {
    FileViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(CSV_ITEM_RESOURCE, parent, false);
      holder = new FileViewHolder();
      holder.fileName = view.findViewById(R.id.file_name);
      view.setTag(holder);
    } else {
      holder = (FileViewHolder) view.getTag();
    }

    holder.fileName.setText(getItem(position).getName());
    return view;
  }

  @Override
  public int getItemViewType(int position) {
    // The item at the position must be non-null. A path that does not exist reports isDirectory
    // false, so it gets a CSV file row.
    if (getItem(position).isDirectory())
      return VIEW_TYPE_DIRECTORY;
    return VIEW_TYPE_CSV_FILE;
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so an item's id changes when the list is reordered or filtered.
    return position;
  }

  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct VIEW_TYPE values, or recycling breaks.
    return 2;
  }
}
