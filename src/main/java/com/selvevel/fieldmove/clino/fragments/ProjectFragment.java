package com.selvevel.fieldmove.clino.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.DrawerManager;
import com.selvevel.fieldmove.clino.FieldMoveModel;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.activities.EditActivity;
import com.selvevel.fieldmove.clino.activities.ImportProjectActivity;
import com.selvevel.fieldmove.clino.dialogs.DeleteDialogFragment;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;
import com.selvevel.fieldmove.clino.util.PathHandler;

import java.io.File;
import java.util.Date;

/**
 * Shows and edits one project: its name, description, region and locality base name, with its
 * creation date, size and folder. The current project can import another project and be
 * exported; any other project can be deleted. Edits are written to the model when the fragment
 * pauses, before an export or when Done is pressed.
 */
public class ProjectFragment extends Fragment implements EditActivity.DoneButtonHandler {

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE MEMBERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/** The project shown. */
	private Project m_project;

	/** Whether m_project is the current project. */
	private boolean m_isCurrentProject;

	private EditText m_name;
	private EditText m_description;
	private EditText m_region;
	private EditText m_localityBaseName;
	private TextView m_details;

	/** Whether any edit has been written to the model. */
	private boolean m_hasChanged = false;

////////////////////////////////////////////////////////////////////////////////////////////////////
// ProjectFragment FACTORY METHODS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 Create and return a new instance of ProjectFragment showing the project with the given id.
	 Without this factory the fragment shows the current project.
	 */
	public static ProjectFragment newInstance(int projectId) {
		ProjectFragment instance = new ProjectFragment();
		Bundle args = new Bundle();
		args.putInt("project_id", projectId);
		instance.setArguments(args);
		return instance;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// FRAGMENT OVERRIDES.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ModelManager modelManager = ModelManager.INSTANCE;
		Bundle args = getArguments();
		// Integer.MIN_VALUE marks a missing project id, as in EditActivity.
		int projectId = (args == null) ? Integer.MIN_VALUE : args.getInt("project_id", Integer.MIN_VALUE);

		if (projectId == Integer.MIN_VALUE) {
			m_project = modelManager.project();
		} else {
			m_project = modelManager.project(new ProjectId(projectId));
			if (m_project == null) {
				throw new IllegalArgumentException(toString() + " was given an unknown project id: " + projectId);
			}
		}

		m_isCurrentProject = modelManager.isCurrentProject(m_project);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.project__project_fragment, container, false);

		m_name = view.findViewById(R.id.edit_project_name);
		m_name.setText(m_project.name());
		m_description = view.findViewById(R.id.edit_project_description);
		m_description.setText(m_project.description());
		m_region = view.findViewById(R.id.edit_project_region);
		m_region.setText(m_project.region());
		m_localityBaseName = view.findViewById(R.id.edit_locality_base_name);
		m_localityBaseName.setText(m_project.localityBaseName());
		m_details = view.findViewById(R.id.project_details);

		View importButton = view.findViewById(R.id.import_project_button);
		View exportButton = view.findViewById(R.id.export_project_button);
		View deleteButton = view.findViewById(R.id.delete_project_button);

		// Import and export work on the current project only, and the current project cannot be
		// deleted.
		importButton.setVisibility(m_isCurrentProject ? View.VISIBLE : View.GONE);
		exportButton.setVisibility(m_isCurrentProject ? View.VISIBLE : View.GONE);
		deleteButton.setVisibility(m_isCurrentProject ? View.GONE : View.VISIBLE);

		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ImportProjectActivity.class));
			}
		});

		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending edits go into the export too.
				commitEdits();
				// Both hosts, the home screen and EditActivity, are ModelActivities.
				((FieldMoveModel)getActivity()).exportProject();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeleteDialogFragment.deleteProject(m_project, m_onDeleteListener)
					.show(getFragmentManager(), "delete_project");
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// An import may have added localities and files.
		updateDetails();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The home screen has no Done button, so edits are written when the section is left.
		commitEdits();
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// DoneButtonHandler.
////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean handleDone(Intent result) {
		commitEdits();
		return m_hasChanged;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// PRIVATE METHODS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 Writes the fields that differ from the project to the model; the home screen calls it before
	 its drawer's export.
	 */
	public void commitEdits() {
		// After a deletion the fragment outlives the project.
		if (m_project == null) return;

		String name = m_name.getText().toString();
		String description = m_description.getText().toString();
		String region = m_region.getText().toString();
		String baseName = m_localityBaseName.getText().toString();

		boolean changed = false;
		boolean nameChanged = !name.contentEquals(m_project.name());
		if (nameChanged) {
			m_project.setName(name);
			changed = true;
		}
		if (!description.contentEquals(m_project.description())) {
			m_project.setDescription(description);
			changed = true;
		}
		if (!region.contentEquals(m_project.region())) {
			m_project.setRegion(region);
			changed = true;
		}
		if (changed) {
			// The flag is set only if sync reports an update, and an earlier true is never cleared.
			m_hasChanged |= m_project.sync();
		}
		// The base name is stored by its setter.
		if (!baseName.contentEquals(m_project.localityBaseName())) {
			m_hasChanged |= m_project.setLocalityBaseName(baseName);
		}

		// The home screen shows the current project's name as the action bar subtitle.
		Activity activity = getActivity();
		if (nameChanged && m_isCurrentProject && activity instanceof DrawerManager) {
			activity.getActionBar().setSubtitle(m_project.name());
		}
	}

	private void updateDetails() {
		Date date = new Date(m_project.timeStampMillis());
		String created = getString(R.string.created_on) + " "
			+ Constants.DATE_MEDIUM.format(date) + " " + Constants.TIME_SHORT.format(date);

		int localityCount = m_project.localityCount();
		// Only counts above one take the plural, as in the import list.
		String size = localityCount + " "
			+ getString(localityCount > 1 ? R.string.localities : R.string.locality)
			+ " - " + PathHandler.humanReadableByteCount(m_project.projectSize(), true);

		String path = PathHandler.humaniseExternalStorage(getResources(), new File(m_project.path()));

		m_details.setText(created + "\n" + size + "\n" + path);
	}

////////////////////////////////////////////////////////////////////////////////////////////////////
// LISTENERS.
////////////////////////////////////////////////////////////////////////////////////////////////////

	private DeleteDialogFragment.OnDeleteListener m_onDeleteListener =
		new DeleteDialogFragment.OnDeleteListener() {
		@Override
		public void onDelete(DeleteDialogFragment.DeletedObject deletedObject) {
			// Only other projects can be deleted here, so the host is EditActivity; it closes
			// and reports the change.
			m_project = null;
			getActivity().setResult(EditActivity.DATA_CHANGED);
			getActivity().finish();
		}
	};
}
