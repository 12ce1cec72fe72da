/*
 * Lets the user browse for a .csv file in a folder on external storage and pass the chosen file to
 * an import listener. A picked file is kept in a field until the overwrite confirmation dialog
 * calls onConfirmed, which then hands that file to the listener.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.CSVListAdapter;

import java.io.File;

public class CSVFileBrowserDialogFragment extends FileBrowserDialogFragment
  implements ConfirmStratColumnOverwriteDialogFragment.ConfirmationListener {
  public interface ImportStratColumnListener {
    boolean importStratColumn(File file);
  }

  private File m_selectedFile;
  private ImportStratColumnListener m_listener;

  @Override
  protected void initialise() {
    m_fileType = ".csv";
    m_path = new File(Environment.getExternalStorageDirectory(),
        File.separator + getResources().getText(R.string.field_move));
    // Creates the start folder and any missing parents so the first listing has a directory to
    // open. The boolean result is not checked.
    m_path.mkdirs();

    m_listAdapter = new CSVListAdapter(getActivity(), R.id.file_name);
  }

  public void setImportStratColumnListener(ImportStratColumnListener listener) {
    m_listener = listener;
  }

  @Override
  protected void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position == 0) {
      // parent directory has been clicked - go up a level in the directory tree
      updateFileList(m_path.getParentFile());
    }
    else {
      // Row 0 is the parent-directory entry, so adapter items sit one row lower: row 3 shows
      // adapter item 2.
      File item = m_listAdapter.getItem(position - 1);
      if (item.isDirectory()) {
        // listener for navigating into sub-directories
        updateFileList(item);
      }
      else {
        // file has been selected - ask for confirmation before importing the Strat Column.
        m_selectedFile = item;
        ConfirmStratColumnOverwriteDialogFragment dialog = new ConfirmStratColumnOverwriteDialogFragment();
        dialog.setConfirmationListener(this);
        dialog.show(getFragmentManager(), "confirm");
      }
    }
  }

  @Override
  public void onConfirmed() {
    if (m_listener != null) {
      // The browser closes only when the import reports success. On false it stays open for
      // another pick, and with no listener set nothing happens.
      if (m_listener.importStratColumn(m_selectedFile)) {
        dismiss();
      }
    }
  }

  @Override
  int getTitleResource() {
    return R.string.select_csv_file;
  }
}
