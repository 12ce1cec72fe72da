/*
 * Lists a project's localities, each row showing the name, the creation date and time, and an
 * icon. A marker appears on the row that is the current locality of the current project. Positions
 * map directly to the project's locality indices, and each row's views are kept in a holder stored
 * as its tag.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.Constants;
import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.model.ModelManager;
import com.selvevel.fieldmove.clino.model.Project;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.Date;

/**
 * Adapter for the Localities of a Project.
 */
public class LocalityListAdapter extends BaseAdapter {
	private static final boolean enableLogging = false;

	protected int m_resource;
	protected Context m_context;

	protected LayoutInflater m_inflater;

	protected ModelManager m_modelManager;

	protected Project m_project;

	public LocalityListAdapter(Context context, int resource) {
		// Uses the project that is current when the adapter is built.
		this(context, resource, ModelManager.INSTANCE.project());
	}

	public LocalityListAdapter(Context context, int resource, Project project) {
		m_context = context;
		m_resource = resource;
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_modelManager = ModelManager.INSTANCE;
		m_project = project ;
		//Project can be unloaded.
		if (m_project.localityCount() == 0) {
			m_project.load();
		}
	}

	@Override
	public int getCount() {
		return m_project.localityCount();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return m_project.locality(position);
	}

	static class LocalityViewHolder {
		TextView	name;
		TextView	timeStamp;
		SymbolView	localityIcon;
		ImageView	currentLocalityIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View view;
		final LocalityViewHolder holder;
		if (convertView == null) {
			view = m_inflater.inflate(m_resource, parent, false);

			holder = new LocalityViewHolder();
			holder.name = view.findViewById(R.id.locality_name);
			holder.timeStamp = view.findViewById(R.id.locality_time_stamp);
			holder.localityIcon = view.findViewById(R.id.symbol_view);
			holder.currentLocalityIcon = view.findViewById(R.id.current_locality_icon);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (LocalityViewHolder) view.getTag();
		}

		Locality locality = (Locality) getItem(position);
		holder.name.setText(locality.name());

		Date date = new Date(locality.timeStampMillis());
		// Builds the "created on" text followed by the medium date and then the short time,
		// separated by spaces.
		String dateString = (String) m_context.getResources().getText(R.string.created_on) + " " + Constants.DATE_MEDIUM.format(date)
				+ " "
				+ Constants.TIME_SHORT.format(date);
		holder.timeStamp.setText(dateString);
		holder.localityIcon.setLocality(locality);
		
		boolean isCurrentProject = m_modelManager.isCurrentProject(m_project);
		// Localities are matched by comparing the contents of their id hashes with the current
		// locality's.
		boolean isLocalityCurrent = locality.id.hash.contentEquals(m_modelManager.locality().id.hash);
		// The marker needs both checks, because a locality in another project could match the
		// current locality's hash; INVISIBLE keeps the marker's space in the row.
		if (isCurrentProject && isLocalityCurrent) {
			holder.currentLocalityIcon.setVisibility(View.VISIBLE);
		} else {
			holder.currentLocalityIcon.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
