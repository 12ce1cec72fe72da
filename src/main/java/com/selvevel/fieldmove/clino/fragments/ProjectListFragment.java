package com.selvevel.fieldmove.clino.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.activities.HomeActivity;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.listadapters.ProjectListAdapter;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;

/**
 * Lists all projects. Choosing one makes it the current project, the button starts a new one, a
 * long press deletes one that is not current, and the details icon opens the project editor. The
 * host is a plain Activity, so the project is switched here rather than through a FieldMoveModel.
 */
public class ProjectListFragment extends Fragment implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener, ProjectListAdapter.ProjectListAdapterListener, DeleteDialogFragment.OnDeleteListener
{
	private ProjectListAdapter m_adapter;
	private ModelManager m_modelManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_modelManager = ModelManager.INSTANCE;
		m_adapter = new ProjectListAdapter(getActivity(), R.layout.project_list_activity__project_list_item, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle)
	{
		View v = inflater.inflate(
				R.layout.project_list_activity__project_list_fragment, 
				container,
				false);
		
		ListView lv = v.findViewById(android.R.id.list);
		lv.setAdapter(m_adapter);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		
		v.findViewById(R.id.new_project_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The home screen creates the next "Project N" on its start and then opens the
				// project section for it.
				m_modelManager.startNewProject();
				toHomeActivity("ACTION_EDIT_PROJECT");
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Projects may have been renamed or deleted meanwhile; the adapter re-reads the list.
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id)
	{
		final Project selected = (Project)m_adapter.getItem(position);
		
		if (!m_modelManager.isCurrentProject(selected))
		{
			m_modelManager.setProject(selected);
			// The key ModelActivity reads on its next start to reload this project.
			getActivity().getSharedPreferences("prefs_private", Context.MODE_PRIVATE).edit()
				.putInt("prefs_private_model_project", selected.id.id).commit();
		}
		
		toHomeActivity(null);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		final Project selected = (Project)m_adapter.getItem(position);
		
		// The current project cannot be deleted; returning false leaves the long click unconsumed.
		if (m_modelManager.isCurrentProject(selected))
		{
			return false;
		}
		
		DeleteDialogFragment.deleteProject(selected, this).show(getFragmentManager(), "delete_project");
		return true;
	}

	@Override
	public void showProjectDetails(int id)
	{
		startActivity(EditActivity.editProject(getActivity(), id));
	}

	@Override
	public void onDelete(DeleteDialogFragment.DeletedObject deletedObject)
	{
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the activities above the home screen and recreates it, so it loads the current
	 * project and its locality again.
	 */
	private void toHomeActivity(String action)
	{
		Intent home = new Intent(getActivity(), HomeActivity.class);
		home.setAction(action);
		home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(home);
		getActivity().finish();
	}
}
