package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.selvevel.fieldmove.clino.R;

/**
 * Warns that importing a strat column replaces all the project's rock units, and reports the
 * user's consent to the listener.
 */
public class ConfirmStratColumnOverwriteDialogFragment extends DialogFragment {

	public interface ConfirmationListener {

		void onConfirmed();
	}

	private ConfirmationListener m_listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.confirm_strat_column_overwrite_title)
			.setMessage(R.string.confirm_strat_column_overwrite_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
					if (m_listener != null) {

						m_listener.onConfirmed();
					}
				}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
				}})
			.create();
	}

	public void setConfirmationListener(ConfirmationListener listener) {

		// Not kept in saved state. A recreated fragment has no listener until this is set again.
		m_listener = listener;
	}
}
