/*
 * Builds a list dialog with two entries: the first starts HelpActivity, and the second opens the
 * user guide PDF in another app. The guide's path is rebuilt from the same string resources the
 * writer uses. A missing file only shows a short toast. The file is handed over as a content URI
 * from the model's path handler, with a read grant for the receiving app.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.HelpActivity;
import com.selvevel.fieldmove.clino.model.ModelManager;

import java.io.File;

/**
 * Offers the help pages and the user guide PDF that HelpWriterAsyncTask copies to external
 * storage.
 */
public class HelpDialogFragment extends DialogFragment {

	/**
	 * These are positions in the items array, because the which value that setItems passes is the
	 * position of the tapped entry.
	 */
	private static final int ITEM_HELP_PAGES = 0;
	private static final int ITEM_USER_GUIDE = 1;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The order must match ITEM_HELP_PAGES and ITEM_USER_GUIDE.
		CharSequence[] items = new CharSequence[] {
				getText(R.string.help_pages),
				getText(R.string.help_user_guide) };

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.help_dialog_title)
			.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The list has exactly two entries, so any other value falls through and does
					// nothing.
					switch (which) {

					case ITEM_HELP_PAGES:
						startActivity(new Intent(getActivity(), HelpActivity.class));
						break;
					case ITEM_USER_GUIDE:
						openUserGuide();
						break;
					}
				}})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.dismiss();
				}})
			.create();
	}

	private void openUserGuide() {

		// The same place HelpWriterAsyncTask writes the file to.
		File directory = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.field_move));
		File helpFile = new File(directory, getString(R.string.help_file_name));

		// The guide exists only after HelpWriterAsyncTask has copied it, so this check comes
		// before any intent is built.
		if (!helpFile.exists()) {

			Toast.makeText(getActivity(), R.string.help_user_guide_missing, Toast.LENGTH_SHORT).show();
			return;
		}

		// The viewer reads the file through the app's file provider.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(ModelManager.INSTANCE.pathHandler().getOutputImageFileProviderUri(helpFile), "application/pdf");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}
}
