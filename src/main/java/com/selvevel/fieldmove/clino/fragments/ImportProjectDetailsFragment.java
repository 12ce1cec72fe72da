package com.selvevel.fieldmove.clino.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.importers.ImportAsyncTask;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;

/**
 * Shows the user all the details of the project they are about to import.
 * This allows them to decide if they also want to import images for the project.
 *
 */
public class ImportProjectDetailsFragment extends Fragment
{
    private ModelManager m_modelManager;
    private ProjectId m_projectId;
    private Project m_project;
    private Button m_importButton;
    private Switch m_importImages;
    private Switch m_importBaseMaps;

    /**
     * Must be called before the fragment is created, because onCreate throws without it. The id is
     * kept in the arguments, which a fragment made again by the system gets back.
     */
    public void setProject(final ProjectId projectId)
    {
        final Bundle args = new Bundle();
        args.putInt("project_id", projectId.id);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_modelManager = ModelManager.INSTANCE;
        if (getArguments() != null)
        {
            m_projectId = new ProjectId(getArguments().getInt("project_id"));
        }

        // The view needs the project's name and description, so a missing id fails here rather
        // than later.
        if (m_projectId != null)
        {
            m_project = m_modelManager.project(m_projectId);
        }
        else
        {
            throw new UnsupportedOperationException("Cannot import a project without a project ID");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view =  inflater.inflate(R.layout.import_project_activity__import_details, container, false);

        // Update the content of the view with our project
        TextView name = view.findViewById(R.id.project_name);
        name.setText(m_project.name());
        TextView description = view.findViewById(R.id.project_description);
        description.setText(m_project.description());

        m_importImages = view.findViewById(R.id.import_images_switch);
        m_importBaseMaps = view.findViewById(R.id.import_base_maps_switch);

        m_importButton = view.findViewById(R.id.import_button);
        m_importButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The switch states are read at click time, so toggles made after the view appears
                // are honoured. Each click starts a new import task.
                ImportAsyncTask importTask = new ImportAsyncTask(getActivity(), m_project.name());
                // Options is an inner class of ImportAsyncTask, so it is created through this task
                // instance.
                importTask.execute(importTask.new Options(
                        m_projectId,
                        m_importImages.isChecked(),
                        m_importBaseMaps.isChecked()
                ));
            }
        });

        return view;
    }
}
