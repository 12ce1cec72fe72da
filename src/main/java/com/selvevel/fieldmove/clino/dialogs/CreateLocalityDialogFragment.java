/*
 * Collects a name, coordinates and description for a new locality and passes them to the host's
 * createLocality. The coordinate fields start from the model's current location and the
 * description from its current comment. Save refuses an empty name; otherwise it creates the
 * locality and closes the dialog. The host activity must implement FieldMoveModel, which onAttach
 * checks before the dialog is built.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.widget.EditCoordinate;

public class CreateLocalityDialogFragment extends DialogFragment {
  private final boolean enableLogging = false;
  private FieldMoveModel m_model;

  private EditText m_localityName;
  private EditCoordinate m_latitude;
  private EditCoordinate m_longitude;
  private EditText m_description;

  /**
   * The framework calls this before onCreateDialog, so m_model is set by the time the dialog reads
   * the location and comment from it.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Verify that the host activity implements the callback interface
    try {
      // Instantiate the appropriate communication with the Activity so the Model can be manipulated
      m_model = (FieldMoveModel) activity;
    }
    catch (ClassCastException e) {
      // The activity doesn't implement the expected interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement FieldMoveModel");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog__new_locality, null);

    Button saveButton = view.findViewById(R.id.save_button);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // m_localityName is assigned further down, which works because this handler only runs on a
        // click, after onCreateDialog has returned.
        String localityName = getString(m_localityName);
        // Only an empty name is refused. Text such as a single space passes, because the name is
        // not trimmed.
        if (localityName.isEmpty()) {
          Toast.makeText(getActivity(), "Cannot create a locality without a name", Toast.LENGTH_SHORT).show();
          return;
        }

        // The coordinates are read back when Save is pressed, so any edits the user made to the
        // prefilled values are used.
        double latitude = m_latitude.coordinate();
        double longitude = m_longitude.coordinate();
        String description = getString(m_description);

        // Only this path changes the model. Cancel closes the dialog without creating anything.
        m_model.createLocality(localityName, latitude, longitude, description);
        dismiss();
      }
    });

    m_localityName = view.findViewById(R.id.localityName);

    // The current location supplies the starting coordinates, which the user can overwrite before
    // saving.
    Location location = m_model.location();

    m_latitude = view.findViewById(R.id.latitude);
    m_latitude.setCoordinate(location.getLatitude());

    m_longitude = view.findViewById(R.id.longitude);
    m_longitude.setCoordinate(location.getLongitude());

    m_description = view.findViewById(R.id.description);
    m_description.setText(m_model.comment());

    builder.setView(view);
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    Dialog dialog = builder.create();

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // display the keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
      }
    });

    return dialog;
  }

  /**
   * Returns the field's text exactly as typed, without trimming, so an empty field gives "".
   */
  private String getString(EditText editText) {
    return editText.getText().toString();
  }
}
