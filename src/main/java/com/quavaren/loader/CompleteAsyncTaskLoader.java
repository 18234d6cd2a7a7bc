package com.quavaren.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its result: a started loader delivers the kept result at once and
 * loads only when it has none or its content changed; a reset drops it.
 */
public abstract class CompleteAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
	private T _result;

	public CompleteAsyncTaskLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T result) {
		// A load that finishes after a reset is dropped rather than kept.
		if (isReset()) {
			return;
		}
		// Kept even while stopped, so the next start can deliver it without a new load.
		_result = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onStartLoading() {
		if (_result != null) {
			deliverResult(_result);
		}
		if (takeContentChanged() || _result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any running load before the kept result is dropped.
		onStopLoading();
		_result = null;
	}
}
