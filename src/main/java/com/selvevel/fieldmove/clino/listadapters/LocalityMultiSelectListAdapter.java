/*
 * Binds each locality to a recycled row showing its symbol, its name, a "created on" date and time
 * line, and a checkbox that mirrors the locality's visible flag. Rows are inflated from the layout
 * held by the parent adapter. Their child views are looked up once and then reused through the
 * view tag.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.Date;

/**
 * A list adapter for locality's symbolView, name time stamp and a checkbox
 * 
 */
public class LocalityMultiSelectListAdapter extends LocalityListAdapter {

  /**
   * The holder pattern for a view
   */
  public static class LocalityViewHolder {
    public CheckBox checkbox;
    public SymbolView localityIcon;
    public TextView name;
    public TextView timeStamp;
  }

  public LocalityMultiSelectListAdapter(Activity context, int textViewResourceId) {
    super(context, textViewResourceId);
  }

  /**
   * Creates the view for the list item.
   */
  @Override
  public View getView(int index, View view, ViewGroup parent) {
    LocalityViewHolder holder;
    // Only a fresh row is inflated and searched for its children. A recycled row brings the holder
    // stored in its tag, so every field below must be set again on each bind.
    if (view == null) {
      view = m_inflater.inflate(m_resource, parent, false);
      holder = new LocalityViewHolder();

      holder.name = view.findViewById(R.id.locality_name);
      holder.timeStamp = view.findViewById(R.id.locality_time_stamp);
      holder.localityIcon = view.findViewById(R.id.symbol_view);
      holder.checkbox = view.findViewById(R.id.checkbox);

      view.setTag(holder);
    } else {
      holder = (LocalityViewHolder) view.getTag();
    }

    Locality locality = (Locality) getItem(index);
    holder.name.setText(locality.name());

    Date date = new Date(locality.timeStampMillis());
    // The label joins the created_on string, the medium date and the short time with single
    // spaces. The date and time are both formatted from the same millisecond time stamp.
    String text = (String) m_context.getResources().getText(R.string.created_on) + " "
        + Constants.DATE_MEDIUM.format(date) + " " + Constants.TIME_SHORT.format(date);
    holder.timeStamp.setText(text);
    holder.localityIcon.setLocality(locality);
    // The box only reflects the locality's visibility, and nothing in this method writes a click
    // back to the locality.
    holder.checkbox.setChecked(locality.visible());

    return view;
  }

}
