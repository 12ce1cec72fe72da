package com.selvevel.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows are split into two view types, so a recycled primary row is never reused for a secondary
 * row or the other way round.
 */
public class RockUnitArrayAdapter<T> extends ArrayAdapter<T>implements PrimaryItemAdapter{
	
	private int m_primaryItem = 0;
	
	public RockUnitArrayAdapter(Context context, int textViewResourceId,
			T[] objects) {
		super(context, textViewResourceId, objects);
	}

    /**
     * Creates a new ArrayAdapter from external resources. The content of the array is
     * obtained through {@link android.content.res.Resources#getTextArray(int)}.
     *
     * @param context The application's environment.
     * @param textArrayResId The identifier of the array to use as the data source.
     * @param textViewResId The identifier of the layout used to create views.
     *
     * @return An ArrayAdapter<CharSequence>.
     */
    public static RockUnitArrayAdapter<CharSequence> createFromResource(Context context,
            int textArrayResId, int textViewResId) {
        CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
        return new RockUnitArrayAdapter<CharSequence>(context, textViewResId, strings);
    }

	@Override
	public void setPrimaryItem(int index) {
		m_primaryItem = index;
	}

	@Override
	public int getItemViewType(int position) {
		// When the primary index matches no position, every row gets type 1.
		if(position == m_primaryItem)
			return 0;
		else
			return 1;
	}

	/**
	 * This must stay 2 and cover every value getItemViewType returns, 0 and 1.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
