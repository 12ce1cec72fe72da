/*
 * Lists rock units with one position drawn as a primary row and every other position drawn as a
 * secondary row. The primary row is a PrimaryRockUnitView built in code, showing the unit's name
 * and colour. Secondary rows are inflated from a layout given by the caller and show only a colour
 * swatch. getItemViewType marks the primary position as type 0, and getView picks the row builder
 * from that type. The adapter also listens to its RockUnitList and refreshes itself when the list
 * reports a change.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditUnitListActivity;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.RockUnitList;
import com.selvevel.widget.PrimaryItemAdapter;
import com.selvevel.widget.PrimaryRockUnitView;

/**
 * A list adapter for rock units.
 * 
 */
public class RockUnitAdapter extends AbsRockUnitAdapter implements PrimaryItemAdapter,
    RockUnitList.OnRockUnitListChangedListener {

  private Context m_context;

  private LayoutInflater m_inflater;

  /**
   * Starts at the first position until setPrimaryItem moves it.
   */
  private int m_primaryItem = 0;
  private int m_secondaryView;

  /** Whether clicking the primary view launches the rock unit editor */
  private boolean m_canEditRockUnits = true;

  public RockUnitAdapter(RockUnitList rockUnits, Context context, int secondaryViewResourceId) {
    super(rockUnits);

    m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_context = context;
    m_secondaryView = secondaryViewResourceId;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    // The list only hands back a recycled view of the same type, which keeps the casts in the two
    // row builders valid.
    boolean primaryView = getItemViewType(position) == 0;
    final RockUnit unit = (RockUnit) getItem(position);
    if (primaryView) {
      return getPrimaryItemView(unit, view, parent);
    } else {
      return getSecondaryItemView(unit, view, parent);
    }
  }

  private View getPrimaryItemView(final RockUnit unit, View view, ViewGroup parent) {
    PrimaryRockUnitView primaryView;
    if (view == null) {
      primaryView = new PrimaryRockUnitView(m_context);
      primaryView.setColumnPadding(48);
    } else {
      primaryView = (PrimaryRockUnitView) view;
    }
    primaryView.setText(unit.getName());
    primaryView.setColour(unit.getColour());
    if (m_canEditRockUnits) {
      primaryView.setClickable(true);
      // Tapping the primary row starts EditUnitListActivity without passing which unit was shown.
      primaryView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          Intent intent = new Intent(m_context, EditUnitListActivity.class);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          m_context.startActivity(intent);
        }
      });
    } else
      primaryView.setClickable(false);
    return primaryView;
  }

  private View getSecondaryItemView(final RockUnit unit, View view, ViewGroup parent) {
    if (view == null) {
      view = m_inflater.inflate(m_secondaryView, parent, false);
    }

    // The swatch is looked up on every bind because secondary rows keep no holder.
    View unitColour = view.findViewById(R.id.unitColour);
    setViewBackgroundColor(unitColour, unit);
    return view;
  }

  /**
   * Set the background colour of a view to the defined colour of the rock unit
   * 
   * @param view
   * @param rockunit
   */
  private void setViewBackgroundColor(View view, RockUnit rockunit) {
    view.setBackgroundColor(colourOf(rockunit, m_context.getResources()));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setPrimaryItem(int position) {
    m_primaryItem = position;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getItemViewType(int position) {
    // With the primary item at 2, position 2 gives type 0 and positions 0, 1 and 3 give type 1.
    return position == m_primaryItem ? 0 : 1;
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public void onDataSetChanged() {
    // Logs the current item count, then refreshes the list so rows are rebound from the changed
    // units.
    Log.i("com_selvevel_fieldmove_clino", "RockUnitAdapter: received onDataSetChanged: " + getCount()
        + " item(s)");
    notifyDataSetChanged();
  }

  /**
   * Whether to provide access to the rock-unit editor page
   * 
   * @param value
   */
  public void setLaunchRockUnitEditor(boolean value) {
    m_canEditRockUnits = value;
  }

}
