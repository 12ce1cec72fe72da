/*
 * Binds each project to a row showing its name, a "created on" date and time line, and a details
 * icon. Tapping the icon reports the project's id to an optional listener. Child views are looked
 * up once per inflated row and reused through a holder kept in the view tag.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Project;

import java.util.Date;

/**
 * A list adapter for project's title, time stamp and details button.
 * 
 */
public class ProjectListAdapter extends AbstractProjectListAdapter {
  /**
   * The holder pattern for a view
   */
  static class ProjectViewHolder {
    TextView name;
    ImageView projectDetailsIcon;
    TextView timeStamp;
  }

  /**
   * Receives the plain integer id taken from the project's id object when a row's details icon is
   * tapped.
   */
  public interface ProjectListAdapterListener {
    void showProjectDetails(int id);
  }

  private ProjectListAdapterListener m_listener;

  public ProjectListAdapter(Activity context, int textViewResourceId,
      ProjectListAdapterListener listener) {
    super(context, textViewResourceId);
    m_listener = listener;
  }

  /**
   * Creates the view for the list item.
   */
  @Override
  public View getView(int index, View view, ViewGroup parent) {
    ProjectViewHolder holder;
    if (view == null) {
      view = m_inflater.inflate(m_resource, parent, false);
      holder = new ProjectViewHolder();

      holder.name = view.findViewById(R.id.project_name);
      holder.timeStamp = view.findViewById(R.id.project_time_stamp);
      holder.projectDetailsIcon = view.findViewById(R.id.project_details_icon);

      view.setTag(holder);
    } else {
      holder = (ProjectViewHolder) view.getTag();
    }

    Project project = (Project) getItem(index);
    holder.name.setText(project.name());
    Date date = new Date(project.timeStampMillis());
    String text = (String) m_context.getResources().getText(R.string.created_on) + " "
        + Constants.DATE_MEDIUM.format(date) + " " + Constants.TIME_SHORT.format(date);
    holder.timeStamp.setText(text);

    // The id is copied into a final local so the click handler reports this row's project. Because
    // a new listener is set on every bind, a recycled row never keeps the previous project's id.
    final int projectId = project.id.id;
    holder.projectDetailsIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener given, tapping the icon does nothing.
        if (m_listener != null)
          m_listener.showProjectDetails(projectId);
      }
    });
    return view;
  }
}
