/*
 * Shows a list of symbol icons in rows of a given layout and highlights one chosen icon. Each
 * row's SymbolView is found once and cached in a ViewHolder tag on the row. getView then draws the
 * icon in the selected colour with a background, or in black without one. setSelection records the
 * icon at a position and triggers a redraw of all rows.
 */
package com.selvevel.fieldmove.clino.listadapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selvevel.fieldmove.clino.model.Symbol;
import com.selvevel.fieldmove.clino.util.ColourUtils;
import com.selvevel.fieldmove.clino.widget.SymbolView;

import java.util.List;

/**
 * Loads an ArrayList of Icons in to a view in the given layout, mapping
 * the Icons to the given icon resource on the view.
 */
public class IconListAdapter extends ArrayAdapter<Symbol.Icon> {
    private Symbol.Icon m_selectedIcon = null;
    private int m_resource;
    private int m_iconResource;
    private LayoutInflater m_inflater;
    private Resources m_resources;
    /**
     * Holo light blue, converted once into the form that SymbolView's colour setters take.
     */
    private final String m_selectedColour;

    public IconListAdapter(Context context, int resource, int iconResource, List<Symbol.Icon> objects) {
        super(context, resource, objects);
        m_resource = resource;
        m_iconResource = iconResource;
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_resources = context.getResources();
        m_selectedColour = ColourUtils.parseColour(m_resources.getColor(android.R.color.holo_blue_light));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = m_inflater.inflate(m_resource, parent, false);
            holder = new ViewHolder();
            // Caching the view here avoids another findViewById when a recycled row comes back.
            holder.icon = convertView.findViewById(m_iconResource);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Symbol.Icon i = getItem(position);
        holder.icon.setIcon(i);

        // Are we the selected icon?
        if (m_selectedIcon != null && i.equals(m_selectedIcon)) {
            holder.icon.setColour(m_selectedColour);
            holder.icon.setBackgroundColour(m_selectedColour);
            holder.icon.setDrawBackground(true);
        } else {
            // Both branches set the colour and the background flag because a recycled row may
            // still carry the highlight from an earlier selected icon.
            holder.icon.setColour(ColourUtils.parseColour(Color.BLACK));
            holder.icon.setDrawBackground(false);
        }

        return convertView;
    }

    public Symbol.Icon getSelectedIcon() {
        return m_selectedIcon;
    }

    public void setSelection(int position) {
        // A negative position is ignored and the previous selection stays. A position past the end
        // is not checked here and goes straight to getItem.
        if (position < 0) {
            return;
        }
        m_selectedIcon = getItem(position);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        public SymbolView icon;
    }
}
