/*
 * Shows the projects that can be imported, leaving out the current one, and opens a details screen
 * for the project the user taps. onCreate sets up the adapter and onCreateView attaches it to the
 * list. A tap builds an ImportProjectDetailsFragment and swaps it into the content frame.
 */
package com.selvevel.fieldmove.clino.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.listadapters.ImportProjectListAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

/**
 * Displays all the projects in a list for the user to select from to then import.
 * 
 *
 */
public class ImportProjectListFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private ImportProjectListAdapter m_adapter;
	private ModelManager m_modelManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// create our list adapter
        m_adapter = new ImportProjectListAdapter(getActivity(), R.layout.import_project_activity__project_list_item);

        m_modelManager = ModelManager.INSTANCE;
        // do not show the current project in this list of available other projects
        m_adapter.excludeProject(m_modelManager.project().id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle)
	{
		View v = inflater.inflate(
				R.layout.import_project_activity__project_list_fragment, 
				container,
				false);
		
		ListView lv = v.findViewById(android.R.id.list);
		lv.setAdapter(m_adapter);
		lv.setOnItemClickListener(this);
		
		return v;
	}

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
    {
        // getItem returns an Object, so the cast assumes every row of this adapter is a Project.
        final Project selected = (Project)m_adapter.getItem(position);

        final ImportProjectDetailsFragment detailsView = new ImportProjectDetailsFragment();
        // This must come before the transaction commits, because the details fragment throws in
        // onCreate if its arguments hold no project id.
        detailsView.setProject(selected.id);

        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, detailsView, "");
        // Adding the transaction to the back stack lets the back button return to this list
        // instead of leaving the screen.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
