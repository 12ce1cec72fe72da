/*
 * Presents a directory on external storage as a dialog list: subdirectories first, then files
 * ending in a suffix, under a clickable header row. A subclass supplies the suffix, the starting
 * directory and the adapter in initialise, which runs from onAttach, so they exist when onCreate
 * builds the filters and fills the adapter through updateFileList. onCreateDialog then binds that
 * adapter, shows the current directory and forwards each row click, header included, to the
 * subclass's handleItemClick. That method navigates by calling updateFileList again.
 */
package com.selvevel.fieldmove.clino.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.io.FilenameFilter;

public abstract class FileBrowserDialogFragment extends DialogFragment implements OnItemClickListener {

	/**
	 * Stays null until onCreateDialog, but onCreate has already listed the first directory by
	 * then, so setCurrentDir skips the label until it exists.
	 */
	private TextView m_currentDir;
	
	private FilenameFilter m_fileFilter;
	private FilenameFilter m_dirFilter;

	/**
	 * All three are set by the subclass in initialise and must be non-null before onCreate lists
	 * m_path into m_listAdapter with m_fileType.
	 */
	protected ArrayAdapter<File> m_listAdapter;
	protected File m_path;
	protected String m_fileType;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		initialise();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_dirFilter = new FilenameFilter() {
			@Override
			public boolean accept(File directory, String filename) {
				return new File(directory, filename).isDirectory();
			}
		};

		m_fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// The suffix test is case-sensitive: with ".mbtiles", "a.mbtiles" is listed but
				// "a.MBTILES" is not.
				return filename.endsWith(m_fileType);
			}
		};
		
		updateFileList(m_path);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getTitleResource());
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View contentView = inflater.inflate(R.layout.dialog__file_browser, null);
        
        m_currentDir = contentView.findViewById(R.id.current_dir);
        setCurrentDir();

        final View headerView = inflater.inflate(R.layout.dialog__file_browser_header, null);
        
        ListView lv = contentView.findViewById(android.R.id.list);
        // The header takes list position 0 and is clickable, so adapter item n appears at list
        // position n + 1.
        lv.addHeaderView(headerView, null, true);
        lv.setAdapter(m_listAdapter);
        lv.setOnItemClickListener(this);
        
        builder.setView(contentView);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	handleItemClick(parent, view, position, id);
    }
    
    // ============================================================================================
    // Protected Methods
    // ============================================================================================

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void updateFileList(File directory) {

    	// m_path is taken before the check, so a missing directory or one outside external storage
    	// leaves the adapter and label as they were and resets m_path to the external storage
    	// root.
    	m_path = directory;
    	
    	if (m_path.exists() && PathHandler.inExternalStorage(m_path)==true) {
    		
    		setCurrentDir();
	    	
	        File[] files;
	        File[] dirs;
	
	        m_listAdapter.clear();
	
	        // listFiles yields null when the path cannot be read as a directory, hence the null
	        // checks; directories are added before files.
	        dirs = directory.listFiles(m_dirFilter);
	        files = directory.listFiles(m_fileFilter);
	
	        if (null != dirs) {
	        	
	            for (int i = 0; i < dirs.length; i++) {
	            	
	                m_listAdapter.add(dirs[i]);
	            }
	        }
	
	        if (null != files) {
	        	
	            for (int i = 0; i < files.length; i++) {
	            	
	                m_listAdapter.add(files[i]);
	            }
	        }
	
	        m_listAdapter.notifyDataSetChanged();
	        
    	} else {

    		m_path = Environment.getExternalStorageDirectory();
    	}
    }
	
	// ============================================================================================
	// Private Methods
	// ============================================================================================
	
	private void setCurrentDir() {
		
		if (m_currentDir != null) {
			
			// Shows m_path in the form PathHandler.humaniseExternalStorage builds from the app's
			// resources, not the raw absolute path.
			m_currentDir.setText(PathHandler.humaniseExternalStorage(getResources(), m_path));
		}
	}
	
    // ============================================================================================
    // Abstract Methods
    // ============================================================================================
    
	abstract int getTitleResource();
	
	/**
	 * Called from onAttach before onCreate; implementations must set m_fileType, m_path and
	 * m_listAdapter here.
	 */
	protected abstract void initialise();
	/**
	 * The position counts the header row, so 0 is the header and the adapter index is position
	 * minus one.
	 */
	protected abstract void handleItemClick(AdapterView<?> parent, View view, int position, long id);
}
