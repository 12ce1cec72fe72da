/*
 * Broadcasts a changed Locality to registered listeners, using a list that is built on first add
 * and holds each listener at most once.
 */
package com.selvevel.fieldmove.clino.observable;

import com.selvevel.fieldmove.clino.model.Locality;

import java.util.ArrayList;

public class LocalityObservable {
	public interface OnLocalityChangedListener {
		void onLocalityChanged(Locality newLocality);
	}

	private ArrayList<OnLocalityChangedListener> m_localityChangedListeners;

	public void addListener(OnLocalityChangedListener listener) {
		if (null == m_localityChangedListeners) {
			m_localityChangedListeners = new ArrayList<OnLocalityChangedListener>();
		}
		if (!m_localityChangedListeners.contains(listener)) {
			m_localityChangedListeners.add(listener);
		}
	}

	public void removeListener(OnLocalityChangedListener listener) {
		// Before any add the list is null, so removal returns early instead of dereferencing it.
		if (null == m_localityChangedListeners) {
			return;
		}
		m_localityChangedListeners.remove(listener);
	}

	public void notifyListeners(Locality newLocality) {
		// With no listeners the call returns at once; otherwise the Locality, null included, is
		// passed on to each listener as given.
		if (null == m_localityChangedListeners || m_localityChangedListeners.isEmpty()) {
			return;
		}
		// Start backwards in case a view removes itself whilst in update.
		for (int i = m_localityChangedListeners.size() - 1; i >= 0; --i) {
			m_localityChangedListeners.get(i).onLocalityChanged(newLocality);
		}
	}
}
