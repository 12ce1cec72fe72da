/*
 * Sends a new declination value to registered listeners, newest first, because the loop walks the
 * list from its end. The list is created on first add and holds each listener at most once.
 */
package com.selvevel.fieldmove.clino.observable;

import java.util.ArrayList;

public class DeclinationObservable {
    public interface OnDeclinationChangedListener {
        void onDeclinationChanged(float newDeclination);
    }

    private ArrayList<OnDeclinationChangedListener> m_declinationChangedListeners;

    public void addListener(OnDeclinationChangedListener listener) {
        if (null == m_declinationChangedListeners) {
            m_declinationChangedListeners = new ArrayList<>();
        }
        if (!m_declinationChangedListeners.contains(listener)) {
            m_declinationChangedListeners.add(listener);
        }
    }

    public void removeListener(OnDeclinationChangedListener listener) {
        if (null == m_declinationChangedListeners) {
            return;
        }
        // Removing a listener that was never added leaves the list unchanged.
        m_declinationChangedListeners.remove(listener);
    }

    public void notifyListeners(float newDeclination) {
        if (null == m_declinationChangedListeners || m_declinationChangedListeners.isEmpty()) {
            return;
        }
        // Start backwards in case a view removes itself whilst in update.
        for (int i = m_declinationChangedListeners.size() - 1; i >= 0; --i) {
            m_declinationChangedListeners.get(i).onDeclinationChanged(newDeclination);
        }
    }
}
