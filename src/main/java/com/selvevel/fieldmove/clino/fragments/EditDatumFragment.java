/*
 * Shows one stored datum for editing: its orientation on a compass-clino widget with a bold text
 * summary, its rock unit, symbol and comment, and its acquisition time, coordinates and accuracy.
 * The datum is found in the shared ModelManager project from the locality and datum hashes in the
 * arguments. Rock unit, symbol and comment edits write to the datum and call sync(); success sets
 * m_hasDatumChanged, which handleDone reports to the host EditActivity, and failure shows a toast.
 * Moving the datum launches a location editor for result and redraws the detail rows on return.
 * The rock unit adapter is removed from the project's listeners in onDestroyView.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.dialogs.CommentDialogFragment;
import com.selvevel.fieldmove.clino.dialogs.SymbolDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.RockUnitAdapter;
import com.selvevel.fieldmove.clino.model.Datum;
import com.selvevel.fieldmove.clino.model.DatumId;
import com.selvevel.fieldmove.clino.model.LocalityId;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.RockUnit;
import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.preference.PlaneConvention;
import com.selvevel.fieldmove.clino.util.LocationUtils;
import com.selvevel.widget.CompassClino;
import com.selvevel.widget.RockUnitListView;

import java.util.Date;
import java.util.EnumSet;

public class EditDatumFragment extends Fragment implements EditActivity.DoneButtonHandler {
  /**
   * The datum being edited, resolved in onCreate and read by every view builder and callback.
   */
  private Datum m_datum;
  private ModelManager m_modelManager;
  /**
   * Decides the direction value and its label shown for planes.
   */
  private PlaneConvention m_planeConvention;
  private Button m_dataTypeButton;
  private Button m_commentButton;
  private RockUnitAdapter m_rockUnitAdapter;

  /**
   * Set only after a successful sync or an accepted location change; nothing resets it to false.
   */
  private boolean m_hasDatumChanged = false;

  /**
   * Both hashes are stored as strings under the keys onCreate reads back; either being null makes
   * onCreate throw.
   */
  public static EditDatumFragment newInstance(String localityHash, String datumHash) {
    EditDatumFragment f = new EditDatumFragment();
    Bundle args = new Bundle();
    args.putString("locality_id", localityHash);
    args.putString("datum_id", datumHash);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();
    final String localityHash = args.getString("locality_id");
    final String datumHash = args.getString("datum_id");
    if (localityHash == null || datumHash == null) {
      throw new IllegalArgumentException(toString() +
          " must be provided with a locality hash and a datum hash.");
    }

    LocalityId localityId = new LocalityId(localityHash);
    DatumId datumId = new DatumId(datumHash);

    m_modelManager = ModelManager.INSTANCE;
    // Resolves the locality first, then the datum within it.
    m_datum = m_modelManager.project().locality(localityId).datum(datumId);
    m_planeConvention = PlaneConvention.getPlaneConvention(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Every builder below reads m_datum, so onCreate must have run before the view is created.
    View view = inflater.inflate(R.layout.edit_activity__edit_datum, container, false);
    onCreateOrientationDataViews(view);
    onCreateRockUnitView(view);
    onCreateDataTypeView(view);
    onCreateCommentView(view);
    onCreateDetailsViews(view);

    Button moveDataButton = view.findViewById(R.id.move_data_button);
    moveDataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The location is seeded with the datum's coordinates and timestamp so the editor starts
        // from where the datum currently is.
        final Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(m_datum.latitude());
        location.setLongitude(m_datum.longitude());
        location.setTime(m_datum.timeStampMillis());
        Intent editLocationIntent = EditActivity.editLocation(getActivity(), location);
        editLocationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Request code 3 is matched in onActivityResult.
        startActivityForResult(editLocationIntent, 3);
      }
    });

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The adapter registered itself with the project's units; it goes with its view.
    m_modelManager.project().removeRockUnitListChangedListener(m_rockUnitAdapter);
  }

  private void onCreateOrientationDataViews(View view) {
    CompassClino compassClino = view.findViewById(R.id.compass_clino);
    compassClino.setMode(CompassClino.Mode.CLINO);
    compassClino.showThumbnail(false);

    Resources res = getResources();

    // Defaults for any other data type: direction "000", labels set to unknown, and zero azimuth
    // and dip on the widget.
    String dipDirection = null;
    String dipDirectionName = null;
    String dipName = null;
    float localAzimuth = 0.0f;
    float localDip = 0.0f;

    switch (m_datum.dataType()) {
      case PLANE:
        compassClino.setClinoMode(CompassClino.ClinoMode.PLANE);
        localAzimuth = m_datum.azimuth();
        localDip = m_datum.dip();
        // The dip direction comes from the plane convention's rotation of the datum, and the label
        // comes from the convention's name resource.
        dipDirection = Constants.AZIMUTH_DEGREE.format(
            m_planeConvention.getRotation(m_datum));
        dipDirectionName = res.getString(m_planeConvention.nameResourceId);
        dipName = res.getString(R.string.dip);
        break;
      case LINEATION:
        compassClino.setClinoMode(CompassClino.ClinoMode.LINEATION);
        // For a lineation the widget's azimuth is the plunge azimuth minus 90, e.g. 120 gives 30;
        // no wrapping is done, so 45 gives -45.
        localAzimuth = m_datum.plungeAzimuth() - 90.0f;
        localDip = m_datum.plunge();
        dipDirection = Constants.AZIMUTH_DEGREE.format(
            m_datum.plungeAzimuth());
        dipDirectionName = res.getString(R.string.azimuth);
        dipName = res.getString(R.string.plunge);
        break;
      default:
        dipDirection = "000";
        dipDirectionName = res.getString(R.string.unknown_type);
        dipName = res.getString(R.string.unknown_type);
    }

    compassClino.setLocalAzimuth(localAzimuth);
    compassClino.setDip(localDip);

    // Set the orientation text, with the values in bold.
    String dipLabelString = dipName + ": ";
    CharSequence dipValueString = Constants.DIP_DEGREE.format(localDip);
    dipDirectionName =  " " + dipDirectionName + ": ";
    // Builds "<dip label>: <dip> <direction label>: <direction>", e.g. "Plunge: 30 Azimuth: 120"
    // for a lineation.
    String fullString = dipLabelString + dipValueString + dipDirectionName + dipDirection;

    // Two bold spans: one over the dip value, and one from the start of the direction value to the
    // end of the line.
    int indexOfValueString = fullString.indexOf(dipValueString.toString());
    int endOfValueString = indexOfValueString + dipValueString.length();
    int indexOfDirectionString = fullString.indexOf(dipDirection);
    int endOfLine = fullString.length();
    SpannableString spannableString = new SpannableString(fullString);
    spannableString.setSpan(new StyleSpan(Typeface.BOLD),
        indexOfValueString, endOfValueString, 0);
    spannableString.setSpan(new StyleSpan(Typeface.BOLD),
        indexOfDirectionString, endOfLine, 0);

    ((TextView) view.findViewById(R.id.orientation)).setText(spannableString);
  }

  private void onCreateRockUnitView(View view) {
    RockUnitListView rockUnitView = view.findViewById(R.id.rock_unit_list_view);
    // Adapter over the project's rock unit list; it is deregistered from the project in
    // onDestroyView.
    m_rockUnitAdapter = new RockUnitAdapter(
        m_modelManager.project().rockUnits(),
        getActivity(),
        R.layout.rock_unit__secondary);
    rockUnitView.setAdapter(m_rockUnitAdapter);

    RockUnit unit = m_modelManager.project().rockUnitById(m_datum.rockUnitId());
    // The index is only used when the unit was found; a missing unit falls back to the first item
    // further down.
    int rockUnitIndex = m_modelManager.project().rockUnits().indexOf(unit);
    if (unit != null) {
      // The initial selection is made before the change listener is attached, so any notification
      // it raises reaches no listener and is not counted as an edit.
      rockUnitView.setPrimaryListItem(rockUnitIndex);
    }

    rockUnitView.addOnPrimaryItemChangedListener(new RockUnitListView.OnPrimaryItemChangedListener() {
      @Override
      public void onPrimaryItemChanged(Object primaryItem) {
        RockUnit unit = (RockUnit) primaryItem;
        // The datum is changed in memory first; sync() reports whether it was stored.
        m_datum.setRockUnitId(unit.id());
        if (m_datum.sync()) {
          m_hasDatumChanged = true;
        } else {
          Toast.makeText(
              getActivity(),
              R.string.failed_to_update_datum,
              Toast.LENGTH_SHORT).show();
        }
      }
    });

    if (unit == null) {
      // Warn the user that we could not find the unit.
      Toast.makeText(
          getActivity(),
          R.string.could_not_find_unit,
          Toast.LENGTH_LONG).show();
      // This runs after the listener is attached, so if the widget reports the change, the datum
      // is reassigned to the first unit through that listener.
      rockUnitView.setPrimaryListItem(0);
    }
  }

  private void onCreateDataTypeView(View view) {
    m_dataTypeButton = view.findViewById(R.id.data_type_button);

    // Looked up by the datum's current symbol id; the button shows its name.
    final Symbol symbol = m_modelManager.project().symbol(m_datum.symbolId());
    setDataTypeButtonText(symbol);

    m_dataTypeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the symbol captured when the view was built, so the dialog keeps offering that
        // symbol's type even after the datum's symbol changes.
        SymbolDialogFragment fragment = SymbolDialogFragment.newInstance(EnumSet.of(symbol.symbolType()));
        fragment.setSymbolDialogCallback(m_dataTypeDialogCallback);
        fragment.show(getFragmentManager(), "data_type_dialog");
      }
    });
  }

  private SymbolDialogFragment.SymbolDialogCallback m_dataTypeDialogCallback = new SymbolDialogFragment.SymbolDialogCallback() {
    @Override
    public void setSymbolId(int symbolId) {
      // The button text is updated only after a successful sync, so a failed save leaves the old
      // name shown.
      m_datum.setSymbolId(symbolId);
      if (m_datum.sync()) {
        final Symbol symbol = m_modelManager.project().symbol(symbolId);
        setDataTypeButtonText(symbol);
        m_hasDatumChanged = true;
      } else {
        Toast.makeText(
            getActivity(),
            R.string.failed_to_update_datum,
            Toast.LENGTH_SHORT).show();
      }
    }
  };

  private void setDataTypeButtonText(Symbol symbol) {
    // Shows the symbol's name.
    m_dataTypeButton.setText(symbol.name());
  }

  private void onCreateCommentView(View view) {
    m_commentButton = view.findViewById(R.id.comment_button);

    setCommentButtonText(m_datum.comment());

    m_commentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommentDialogFragment fragment = new CommentDialogFragment();
        fragment.setCommentDialogCallback(m_commentDialogCallback);
        fragment.show(getFragmentManager(), "comment_dialog");
      }
    });
  }

  /**
   * Comment-only use of the comment dialog: heading is -1, the photo URI is SHOW_COMMENT_ONLY, and
   * the photo setters throw UnsupportedOperationException.
   */
  private CommentDialogFragment.CommentDialogCallback m_commentDialogCallback = new CommentDialogFragment.CommentDialogCallback() {
    @Override
    public String comment() {
      return m_datum.comment();
    }

    @Override
    public void setComment(String comment) {
      // Null is normalized to an empty string; setCommentButtonText calls isEmpty on the comment
      // it gets and would fail on null.
      if (comment == null) {
        // Store an empty string instead of null.
        comment = "";
      }
      m_datum.setComment(comment);
      if (m_datum.sync()) {
        // The button shows the comment read back from the datum after saving.
        setCommentButtonText(m_datum.comment());
        m_hasDatumChanged = true;
      } else {
        Toast.makeText(
            getActivity(),
            R.string.failed_to_update_datum,
            Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public float heading() {
      return -1.0f;
    }

    @Override
    public Uri photoUri() {
      return SHOW_COMMENT_ONLY;
    }

    @Override
    public void setPhotoHeading(float heading) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setPhotoUri(Uri uri) {
      throw new UnsupportedOperationException();
    }
  };

  private void setCommentButtonText(String comment) {
    // An empty comment shows the generic "comment" label instead of blank text.
    if (!comment.isEmpty()) {
      m_commentButton.setText(comment);
    } else {
      m_commentButton.setText(R.string.comment);
    }
  }

  /**
   * Each row is "<label>: <value>" with the value bolded from the end of the label to the end of
   * the text; it is also called from onActivityResult to redraw after a move.
   */
  private void onCreateDetailsViews(View view) {
    Resources res = getResources();

    String acquiredLabelString = res.getString(R.string.acquired) + ": ";
    Date acquiredDate = new Date(m_datum.timeStampMillis());
    String acquiredValueString = Constants.DATE_LONG.format(acquiredDate) +
        " " + Constants.TIME_MEDIUM.format(acquiredDate);
    SpannableString acquiredSpannable = new SpannableString(acquiredLabelString + acquiredValueString);
    acquiredSpannable.setSpan(
        new StyleSpan(Typeface.BOLD),
        acquiredLabelString.length(),
        acquiredSpannable.length(),
        0);
    ((TextView) view.findViewById(R.id.acquired)).setText(acquiredSpannable);

    String latitudeLabelString = res.getString(R.string.latitude) + ": ";
    SpannableString latitudeSpannable = new SpannableString(
        latitudeLabelString + LocationUtils.convertLatitude(m_datum.latitude()));
    latitudeSpannable.setSpan(
        new StyleSpan(Typeface.BOLD),
        latitudeLabelString.length(),
        latitudeSpannable.length(),
        0);
    ((TextView) view.findViewById(R.id.latitude)).setText(latitudeSpannable);

    String longitudeLabelString = res.getString(R.string.longitude) + ": ";
    SpannableString longitudeSpannable = new SpannableString(
        longitudeLabelString + LocationUtils.convertLongitude(m_datum.longitude()));
    longitudeSpannable.setSpan(
        new StyleSpan(Typeface.BOLD),
        longitudeLabelString.length(),
        longitudeSpannable.length(),
        0);
    ((TextView) view.findViewById(R.id.longitude)).setText(longitudeSpannable);

    double horizontalAccuracy = m_datum.horizontalAccuracy();
    TextView accuracyView = view.findViewById(R.id.horizontal_accuracy);
    // An accuracy of zero or less is treated as absent and the row is hidden; 5.0 shows as
    // "<label>: 5.0m".
    if (horizontalAccuracy > 0.0) {
      accuracyView.setVisibility(View.VISIBLE);
      String accuracyLabelString = res.getString(R.string.horizontal_accuracy) + ": ";
      SpannableString accuracySpannable = new SpannableString(
          accuracyLabelString + horizontalAccuracy + "m");
      accuracySpannable.setSpan(
          new StyleSpan(Typeface.BOLD),
          accuracyLabelString.length(),
          accuracySpannable.length(),
          0);
      accuracyView.setText(accuracySpannable);
    } else {
      accuracyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 3:
        // Any result other than DATA_CHANGED leaves the datum untouched.
        if (resultCode != EditActivity.DATA_CHANGED) {
          return;
        }

        final Bundle extras = data.getExtras();
        // A result without a "location" extra is ignored.
        Location location = extras.getParcelable("location");
        if (location == null) {
          return;
        }
        // The new location is applied to the datum, the change flag is set for handleDone, and the
        // detail rows are rebuilt on the current view.
        m_datum.setLocation(location);
        m_hasDatumChanged = true;
        onCreateDetailsViews(getView());
    }
  }

  @Override
  public boolean handleDone(Intent intent) {
    // Reports whether any edit succeeded during this fragment's lifetime; the intent is not read.
    return m_hasDatumChanged;
  }
}
