package com.selvevel.widget;

import java.util.ArrayList;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Shows the primary item of a {@link PrimaryItemAdapter} as a full-width row and the other items
 * as a centred strip of secondary items. Tapping a secondary item makes it the primary one.
 * 
 * Adapter view type 0 is the primary row and type 1 a secondary item. Views are not recycled, so
 * an adapter never gets a view of the other type back.
 */
public class RockUnitListView extends LinearLayout {
	/**
	 * An interface definition for a callback to be invoked when another item becomes the
	 * primary one.
	 */
	public interface OnPrimaryItemChangedListener {
		/**
		 * @param primaryItem	The adapter's item at the new primary position.
		 */
		public void onPrimaryItemChanged(Object primaryItem);
	}

	private PrimaryItemAdapter m_adapter;
	private LinearLayout m_secondaryItems;
	private View m_primaryView;
	private int m_primaryPosition = 0;

	private boolean m_emptyItem = false;
	private boolean m_matchHeight = false;
	private boolean m_primaryItemBelow = false;
	/** Width of each secondary item in pixels, or 0 to share the strip's width evenly. */
	private int m_secondaryItemWidth = 0;

	private ArrayList<OnPrimaryItemChangedListener> m_listeners = new ArrayList<OnPrimaryItemChangedListener>();

	private DataSetObserver m_observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A primary position that no longer exists falls back to the first item, as the
			// model does for a unit that is gone.
			int count = m_adapter.getCount();
			if (count > 0 && (m_primaryPosition < 0 || m_primaryPosition >= count)) {
				setPrimaryListItem(0);
			} else {
				rebuild();
			}
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public RockUnitListView(Context context) {
		super(context);

		init(context);
	}

	public RockUnitListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		parseAttributes(context, attrs);
		init(context);
	}

	public RockUnitListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		parseAttributes(context, attrs);
		init(context);
	}

	private void parseAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.RockUnitListView, 0, 0);

		try {
			m_emptyItem = ta.getBoolean(R.styleable.RockUnitListView_emptyItem, false);
			m_matchHeight = ta.getBoolean(R.styleable.RockUnitListView_matchHeight, false);
			m_primaryItemBelow = ta.getBoolean(R.styleable.RockUnitListView_primaryItem_below, false);
			m_secondaryItemWidth = ta.getDimensionPixelSize(R.styleable.RockUnitListView_secondaryItems_width, 0);
		} finally {
			ta.recycle();
		}
	}

	private void init(Context context) {
		setOrientation(VERTICAL);

		m_secondaryItems = new LinearLayout(context);
		m_secondaryItems.setOrientation(HORIZONTAL);
		m_secondaryItems.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Shows the adapter's items and follows its data changes. The first item is primary until
	 * {@link #setPrimaryListItem(int)} says otherwise.
	 */
	public void setAdapter(PrimaryItemAdapter adapter) {
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_observer);
		}
		m_adapter = adapter;
		m_primaryPosition = 0;

		if (m_adapter != null) {
			m_adapter.registerDataSetObserver(m_observer);
			m_adapter.setPrimaryItem(m_primaryPosition);
		}
		rebuild();
	}

	/**
	 * Makes the item at position the primary one and tells the listeners when that item exists.
	 * A position outside the list, such as -1, leaves no primary item.
	 */
	public void setPrimaryListItem(int position) {
		m_primaryPosition = position;

		if (m_adapter == null) {
			return;
		}
		m_adapter.setPrimaryItem(position);
		rebuild();

		if (position >= 0 && position < m_adapter.getCount()) {
			notifyListeners(m_adapter.getItem(position));
		}
	}

	public void addOnPrimaryItemChangedListener(OnPrimaryItemChangedListener listener) {
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeOnPrimaryItemChangedListener(OnPrimaryItemChangedListener listener) {
		m_listeners.remove(listener);
	}

	private void notifyListeners(Object primaryItem) {
		for (OnPrimaryItemChangedListener listener : m_listeners) {
			listener.onPrimaryItemChanged(primaryItem);
		}
	}

	/**
	 * Replaces all child views with new ones from the adapter.
	 */
	private void rebuild() {
		removeAllViews();
		m_secondaryItems.removeAllViews();
		m_primaryView = null;

		if (m_adapter == null) {
			return;
		}

		int count = m_adapter.getCount();
		if (count == 0) {
			if (m_emptyItem) {
				// Its click, if any, is set in the layout.
				addView(LayoutInflater.from(getContext()).inflate(
						R.layout.rock_unit_viewer__empty_item, this, false));
			}
			return;
		}

		for (int position = 0; position < count; position++) {
			if (position == m_primaryPosition) {
				// The primary view keeps its own click listener.
				m_primaryView = m_adapter.getView(position, null, this);
			} else {
				addSecondaryItem(position);
			}
		}

		if (m_primaryItemBelow) {
			addView(m_secondaryItems, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		if (m_primaryView != null) {
			addView(m_primaryView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		if (!m_primaryItemBelow) {
			addView(m_secondaryItems, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (!m_matchHeight || m_primaryView == null) {
			return;
		}
		// Secondary items take the height of the primary row, then everything is measured again.
		int height = m_primaryView.getMeasuredHeight();
		boolean changed = false;
		for (int i = 0; i < m_secondaryItems.getChildCount(); i++) {
			ViewGroup.LayoutParams params = m_secondaryItems.getChildAt(i).getLayoutParams();
			if (params.height != height) {
				params.height = height;
				changed = true;
			}
		}
		if (changed) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private void addSecondaryItem(final int position) {
		View view = m_adapter.getView(position, null, m_secondaryItems);

		ViewGroup.LayoutParams given = view.getLayoutParams();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				m_secondaryItemWidth > 0 ? m_secondaryItemWidth : 0,
				given == null ? LayoutParams.WRAP_CONTENT : given.height,
				m_secondaryItemWidth > 0 ? 0.0f : 1.0f);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPrimaryListItem(position);
			}
		});
		m_secondaryItems.addView(view, params);
	}
}
