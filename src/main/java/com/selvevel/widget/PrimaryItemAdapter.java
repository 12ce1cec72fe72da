/*
 * A ListAdapter that also accepts a primary item's position from callers.
 */
package com.selvevel.widget;

import android.widget.ListAdapter;

public interface PrimaryItemAdapter extends ListAdapter {
    public void setPrimaryItem(int position);
}
