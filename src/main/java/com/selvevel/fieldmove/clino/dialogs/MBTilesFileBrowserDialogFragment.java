/*
 * Browses for ".mbtiles" files, starting in a maps folder under external storage whose name comes
 * from string resources. Tapping the header moves up to the parent directory, tapping a directory
 * opens it, and tapping a file hands it to the listener, whose boolean answer decides whether the
 * dialog closes.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.MBTileFileAdapter;

import java.io.File;

public class MBTilesFileBrowserDialogFragment extends FileBrowserDialogFragment {

	private OnFileSelectedListener m_listener;
	
	public void setOnFileSelectedListener(OnFileSelectedListener listener) {
		
		m_listener = listener;
	}
	
	@Override
	protected void initialise() {
		
		m_fileType = ".mbtiles";

		// Create the map directory path and make sure it exists.
		m_path = new File(Environment.getExternalStorageDirectory(), 
				File.separator + getResources().getText(R.string.field_move) + File.separator + getResources().getText(R.string.maps));
		// Creates the folder if missing so the first listing passes the existence check; the
		// result is ignored.
		m_path.mkdirs();
		
		m_listAdapter = new MBTileFileAdapter(getActivity(), R.id.directory_name);
	}
	
	@Override
	protected void handleItemClick(AdapterView<?> adapter, View view, int position, long id) {
				
    	// Position 0 is the header row the base class adds.
    	if (position != 0) {
        
	        File file = m_listAdapter.getItem(position - 1);
	
	        if (file.isDirectory()) {
	        	
	            updateFileList(file);
	
	        } else {
	
	            if (m_listener != null) {
	            	
	            	// A listener returning false keeps the dialog open; with no listener a file
	            	// tap does nothing.
	            	if (m_listener.onFileSelected(file)) {
	            		
		            	dismiss();
	            	}
	            }
	        }
    	} else {

    		updateFileList(m_path.getParentFile());
    	}		
	}
	
	@Override
	int getTitleResource() {

		return R.string.select_base_map_file;
	}

	public interface OnFileSelectedListener {
		
		boolean onFileSelected(File file);
	}
}
