/*
 * Fans a new Symbol out to registered listeners. The list is built on first add, rejects
 * duplicates by equals, and is walked from newest to oldest on each notification.
 */
package com.selvevel.fieldmove.clino.observable;

import com.selvevel.fieldmove.clino.model.Symbol;

import java.util.ArrayList;

public class SymbolObservable {
	public interface OnSymbolChangeListener {
		void onSymbolChanged(Symbol newSymbol);
	}

	private ArrayList<OnSymbolChangeListener> m_symbolChangeListeners;

	public void addListener(OnSymbolChangeListener listener) {
		if (null == m_symbolChangeListeners) {
			m_symbolChangeListeners = new ArrayList<OnSymbolChangeListener>();
		}
		if (!m_symbolChangeListeners.contains(listener)) {
			m_symbolChangeListeners.add(listener);
		}
	}

	public void removeListener(OnSymbolChangeListener listener) {
		if (null == m_symbolChangeListeners) {
			return;
		}
		m_symbolChangeListeners.remove(listener);
	}

	/**
	 * The null check is needed because removeListener and notifyListeners can run before any
	 * listener was added.
	 */
	public void notifyListeners(Symbol newSymbol) {
		if (null == m_symbolChangeListeners || m_symbolChangeListeners.isEmpty()) {
			return;
		}
		// Start backwards in case a view removes itself whilst in update.
		for (int i = m_symbolChangeListeners.size() - 1; i >= 0; --i) {
			m_symbolChangeListeners.get(i).onSymbolChanged(newSymbol);
		}
	}

}
