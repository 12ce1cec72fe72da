/*
 * Fills rows for importing projects with each project's name and a summary of its locality count
 * and its byte size formatted by PathHandler. The two TextViews of a row are cached in a holder
 * stored as the row's tag.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.util.PathHandler;

public class ImportProjectListAdapter extends AbstractProjectListAdapter {

  public ImportProjectListAdapter(Activity context, int resource) {
    super(context, resource);
  }

  @Override public View getView(int i, View v, ViewGroup parent) {
    ProjectViewHolder holder;
    if (v == null) {
      v = m_inflater.inflate(m_resource, parent, false);
      holder = new ProjectViewHolder();
      holder.name = v.findViewById(R.id.project_name);
      holder.description = v.findViewById(R.id.project_description);
      v.setTag(holder);
    } else {
      holder = (ProjectViewHolder) v.getTag();
    }

    Project p = (Project) getItem(i);

    holder.name.setText(p.name());

    int numberOfSites = p.localityCount();

    // Temporarily load the project to find out how many sites it has.
    if (numberOfSites == 0) {
      // A project that really has no localities goes through this load and unload every time its
      // row is drawn.
      p.load();
      numberOfSites = p.localityCount();
      p.unload();
    }

    String descriptionText = numberOfSites + " ";

    // Only counts above one take the plural, so 0 and 1 use the singular string and 3 reads as "3"
    // plus the plural.
    if (numberOfSites > 1) {
      descriptionText += m_context.getString(R.string.localities);
    } else {
      descriptionText += m_context.getString(R.string.locality);
    }

    // The result reads as the count, the locality word, " - ", and then the formatted size.
    descriptionText += " - " + PathHandler.humanReadableByteCount(p.projectSize(), true);

    holder.description.setText(descriptionText);

    return v;
  }

  public interface ProjectListAdapterListener {
    void showProjectDetails(int id);
  }

  /**
   * Holds the row's TextViews so recycled rows skip repeated lookups.
   */
  static class ProjectViewHolder {
    TextView description;
    TextView name;
  }
}
