package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;

/**
 * Tells the user that external storage cannot be written and that the app will close. The host
 * closes itself from the dismiss listener.
 */
public class ExternalStorageInaccessibleDialogFragment extends DialogFragment {

	private DialogInterface.OnDismissListener m_onDismissListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.external_storage_inaccessible_title)
			.setMessage(R.string.external_storage_inaccessible_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
				}})
			.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		super.onDismiss(dialog);

		// Not kept in saved state. A recreated fragment has no listener until this is set again.
		if (m_onDismissListener != null) {

			m_onDismissListener.onDismiss(dialog);
		}
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {

		m_onDismissListener = listener;
	}
}
