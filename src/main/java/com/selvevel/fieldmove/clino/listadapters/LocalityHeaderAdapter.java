/*
 * Shows localities in an ArrayAdapter, each row holding the locality's name and its symbol icon. A
 * holder stored as the row's tag keeps the child views, so a recycled row skips the lookups.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvevel.fieldmove.clino.R;
import com.selvevel.fieldmove.clino.model.Locality;
import com.selvevel.fieldmove.clino.widget.SymbolView;

public class LocalityHeaderAdapter extends ArrayAdapter<Locality> {

    private final int m_resource;
    private final LayoutInflater m_inflater;

    public LocalityHeaderAdapter(Context context, int layoutResourceId, int textViewResourceId) {
        // The text view id goes only to ArrayAdapter; getView inflates the layout itself and binds
        // its own child views.
        super(context,layoutResourceId,textViewResourceId);
        m_resource = layoutResourceId;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final LocalityHeaderViewHolder holder;
        if (convertView == null) {
            view = m_inflater.inflate(m_resource, parent, false);

            holder = new LocalityHeaderViewHolder();
            holder.name = view.findViewById(R.id.locality_name);
            holder.localityIcon = view.findViewById(R.id.symbol_view);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (LocalityHeaderViewHolder) view.getTag();
        }

        Locality locality = getItem(position);
        holder.name.setText(locality.name());
        // The symbol view draws the icon from the locality itself.
        holder.localityIcon.setLocality(locality);

        return view;
    }

    /**
     * Caches the name text and icon views of one inflated header row.
     */
    public static class LocalityHeaderViewHolder {
        public TextView name;
        public SymbolView localityIcon;

    }
}
