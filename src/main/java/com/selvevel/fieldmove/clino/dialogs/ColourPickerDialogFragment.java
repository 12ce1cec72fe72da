package com.selvevel.fieldmove.clino.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.ColourUtils;
import com.selvevel.widget.ColorPickerView;

/**
 * Lets the user pick a colour. The picker starts from the callback's colour, and OK hands the
 * picked colour back to the callback.
 */
public class ColourPickerDialogFragment extends DialogFragment {

	public interface ColourPickerDialogCallback {

		int colour();
		void setColour(int colourValue);
	}

	private ColourPickerDialogCallback m_callback;

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog__colour_picker, null);
		final ColorPickerView colourPicker = contentView.findViewById(R.id.color_picker);

		// Without a callback the picker keeps its own start colour.
		if (m_callback != null) {

			colourPicker.setColor(ColourUtils.parseColour(m_callback.colour()));
		}

		return new AlertDialog.Builder(getActivity())
			.setView(contentView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					if (m_callback != null) {

						m_callback.setColour(colourPicker.getColor());
					}
					dialog.dismiss();
				}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
				}})
			.create();
	}

	public void setColourPickerDialogCallback(ColourPickerDialogCallback callback) {

		// Not kept in saved state. A recreated fragment has no callback until this is set again.
		m_callback = callback;
	}
}
