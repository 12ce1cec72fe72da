/*
 * Lists the projects held by the shared ModelManager, minus a caller-chosen set of excluded
 * project ids. The adapter keeps a snapshot of visible ids, which parseVisibleProjects rebuilds in
 * the constructor, on every change to the exclusion set and on every notifyDataSetChanged.
 * getCount and getItem read that snapshot, and getItem looks each project up again by id.
 * Subclasses provide getView using the protected inflater, resource and context.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.model.ProjectId;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractProjectListAdapter extends BaseAdapter {
  protected Activity m_context;
  protected LayoutInflater m_inflater;
  protected ModelManager m_modelManager;
  protected int m_resource;
  /**
   * Visible ids in ModelManager index order; they only match the model again after
   * parseVisibleProjects runs.
   */
  private ArrayList<ProjectId> m_visibleProjects = new ArrayList<ProjectId>();
  /**
   * A TreeSet orders and deduplicates ids by their natural ordering, which ProjectId must provide.
   */
  private Set<ProjectId> m_excludedProjects = new TreeSet<ProjectId>();

  public AbstractProjectListAdapter(Activity context, int resource) {
    m_context = context;
    m_resource = resource;
    m_inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    m_modelManager = ModelManager.INSTANCE;
    parseVisibleProjects();
  }

  @Override public int getCount() {
    return m_visibleProjects.size();
  }

  @Override public Object getItem(int i) {
    return m_modelManager.project(m_visibleProjects.get(i));
  }

  @Override public long getItemId(int i) {
    return ((Project) getItem(i)).id.id;
  }

  public void setExcludedProjects(Set<ProjectId> projects) {
    // A null or empty set clears all exclusions, so every project becomes visible.
    if (projects == null || projects.isEmpty()) {
      m_excludedProjects.clear();
    } else {
      m_excludedProjects.clear();
      m_excludedProjects.addAll(projects);
    }
    parseVisibleProjects();
  }

  public void excludeProject(ProjectId id) {
    m_excludedProjects.add(id);
    parseVisibleProjects();
  }

  private void parseVisibleProjects() {
    m_visibleProjects.clear();
    boolean includeAllProjects = m_excludedProjects == null || m_excludedProjects.isEmpty();
    // Example: with projects A, B and C and B excluded, the snapshot becomes [A, C], so position 1
    // maps to C.
    for (int i = 0; i < m_modelManager.projectCount(); i++) {
      ProjectId projectId = m_modelManager.project(i).id;
      if (includeAllProjects || !m_excludedProjects.contains(projectId)) {
        m_visibleProjects.add(projectId);
      }
    }
  }

  @Override public void notifyDataSetChanged() {
    // Rebuilding first means the count the view reads after the notification matches the model's
    // current projects.
    parseVisibleProjects();
    super.notifyDataSetChanged();
  }
}
