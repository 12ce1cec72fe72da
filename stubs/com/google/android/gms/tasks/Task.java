// Stand-in for Google Play services' Task: a task that is already complete with its result.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

	private final TResult m_result;

	public Task(TResult result) {
		m_result = result;
	}

	/** Posts the listener call with the result to the main looper, since the task has succeeded. */
	public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(m_result);
			}
		});
		return this;
	}
}
