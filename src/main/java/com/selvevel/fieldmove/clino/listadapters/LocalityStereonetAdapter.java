package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.Set;

/**
 * An adapter for locality data with a selection checkbox per orientation
 * datum. Only orientation data are supported.
 * 
 */
public class LocalityStereonetAdapter extends LocalityAdapter {

  /**
   * Adds the checkbox and orientation text to the fields inherited from the orientation holder
   * (unit, type and symbol views).
   */
  static class CheckboxOrientationDatumViewHolder extends OrientationDatumViewHolder {
    CheckBox checkbox;
    TextView orientation;
  }

  /**
   * Interface for a manager of user selections.
   */
  public interface DataSelectionManager {
    /**
     * Toggle whether a datum is selected
     * 
     * @param id
     */
    public void onDatumSelected(DatumId id);

    /**
     * Get whether a datum is selected
     * 
     * @param id
     */
    public boolean isDatumSelected(DatumId id);

    /**
     * Get selected data
     * 
     * @return
     */
    public Set<Datum> selectedData();
  }

  /**
   * Asked on every bind for the checkbox state, so the selection lives here rather than in the
   * recycled views.
   */
  private DataSelectionManager m_selectionManager;

  private Project m_project;

  /**
   * Construct a locality stereonet adapter.
   * 
   * @param context
   *          the context
   * @param locality
   *          the locality whose data are shown
   * @param selectionManager
   *          the manager of the selected data
   */
  public LocalityStereonetAdapter(Context context, Locality locality,
      DataSelectionManager selectionManager) {
    super(context, locality);
    m_selectionManager = selectionManager;
    m_project = m_modelManager.project();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected View createAnnotationDatumView(Datum datum, View view, ViewGroup parent) {
    // Only orientation data are supported. Any other datum type reaching this adapter fails fast
    // instead of drawing a wrong row.
    throw new UnsupportedOperationException();
  }

  @Override
  protected View createImageDatumView(Datum datum, View view, ViewGroup parent) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected View createUnknownTypeView(View view, ViewGroup parent) {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates the view for an orientation datum with its selection checkbox.
   * 
   */
  @Override
  protected View createOrientationDatumView(Datum datum, View view, ViewGroup parent) {
    CheckboxOrientationDatumViewHolder holder;

    if (view == null) {
      view = m_inflater.inflate(R.layout.stereonet__data_selection__datum, parent, false);
      holder = new CheckboxOrientationDatumViewHolder();
      holder.orientation = view.findViewById(R.id.orientation);
      holder.unitView = view.findViewById(R.id.unit_name);
      holder.typeView = view.findViewById(R.id.data_type);
      holder.symbolView = view.findViewById(R.id.symbol_view);
      holder.checkbox = view.findViewById(R.id.checkbox);

      view.setTag(holder);
    } else {
      holder = (CheckboxOrientationDatumViewHolder) view.getTag();
    }

    // Planes show their dip and lineations their plunge. Any other type falls through and shows 0.
    float orientation = 0;

    switch (datum.dataType()) {
    case PLANE:
      orientation = datum.dip();
      break;
    case LINEATION:
      orientation = datum.plunge();
      break;
    default:
      break;
    }

    // Shown as the dip or plunge, then " / ", then the azimuth from the plane convention.
    String orientationText = Constants.DIP_DEGREE.format(orientation) + " / "
        + Constants.AZIMUTH.format(m_planeConvention.getRotation(datum));
    holder.orientation.setText(orientationText);
    final RockUnit unit = m_modelManager.project().rockUnitById(datum.rockUnitId());
    // A datum with no matching rock unit hides the unit label with INVISIBLE rather than GONE. The
    // row keeps its layout, and a recycled row does not show the previous unit's name.
    if (unit != null) {
      int rockUnitColour = AbsRockUnitAdapter.colourOf(unit, m_resources);
      holder.unitView.setVisibility(View.VISIBLE);
      holder.unitView.setText(unit.getName());
      holder.unitView.setTextColor(rockUnitColour);
    } else {
      holder.unitView.setVisibility(View.INVISIBLE);
    }

    Symbol symbol = m_project.symbol(datum.symbolId());
    holder.typeView.setText(symbol.name());
    // Set on every bind from the selection manager, because the recycled checkbox would otherwise
    // keep another datum's state.
    holder.checkbox.setChecked(m_selectionManager.isDatumSelected(datum.id));

    holder.symbolView.setData(datum);

    return view;
  }
};
