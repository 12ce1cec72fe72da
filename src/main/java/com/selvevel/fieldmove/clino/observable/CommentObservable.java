/*
 * Keeps a list of comment listeners that is created on first add and sends each new comment string
 * to them. Add and remove may be called in any order, and notifyListeners does nothing until a
 * listener has been added.
 */
package com.selvevel.fieldmove.clino.observable;

import java.util.ArrayList;

public class CommentObservable {
	public interface OnCommentChangedListener {
		void onCommentChanged(String comment);
	}
	
	private ArrayList<OnCommentChangedListener> m_commentChangedListeners;
	
	public void addListener(OnCommentChangedListener listener) {
		if (null == m_commentChangedListeners) {
			m_commentChangedListeners = new ArrayList<OnCommentChangedListener>();
		}
		// Duplicates are detected with equals, so a listener added twice is notified once, and one
		// remove drops it.
		if (!m_commentChangedListeners.contains(listener)) {
			m_commentChangedListeners.add(listener);
		}
	}
	
	public void removeListener(OnCommentChangedListener listener) {
		if (null == m_commentChangedListeners) {
			return;
		}
		m_commentChangedListeners.remove(listener);
	}
	
	public void notifyListeners(String comment) {
		if (null == m_commentChangedListeners || m_commentChangedListeners.isEmpty()) {
			return;
		}
		// Start backwards in case a view removes itself whilst in update.
		for (int i = m_commentChangedListeners.size() - 1; i >= 0; --i) {
			m_commentChangedListeners.get(i).onCommentChanged(comment);
		}
	}
}
