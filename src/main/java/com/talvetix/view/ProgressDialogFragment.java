/*
 * Shows a progress bar in an AlertDialog whose max, progress and indeterminate state can be set
 * both before and after the dialog exists. Each setter stores its value in a field and, once
 * onCreateDialog has inflated the bar, also forwards it to the bar. onCreateDialog replays the
 * stored fields onto the new bar, so values set earlier are kept.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.talvetix.dialoglibrary.R;

@SuppressWarnings("unused")
public class ProgressDialogFragment extends DialogFragment {
	public interface ProgressDialogFragmentListener {
		void onCancelled(ProgressDialogFragment dialog);
	}

	/**
	 * When no setter runs before creation, these give a determinate bar from 0 to 100 starting at
	 * 0.
	 */
	private int _max = 100;
	private ProgressDialogFragmentListener _listener;
	private ProgressBar _progressBar;
	private int _progress = 0;
	private boolean _isIndeterminate = false;

	public static ProgressDialogFragment newInstance(int title) {
		ProgressDialogFragment newFragment = new ProgressDialogFragment();
		Bundle args = new Bundle(1);

		args.putInt("title", title);
		newFragment.setArguments(args);

		return newFragment;
	}
	
	@SuppressWarnings("SameParameterValue")
	public void setIndeterminate(boolean isIndeterminate) {
		_isIndeterminate = isIndeterminate;
		
		if (_progressBar != null) {
			_progressBar.setIndeterminate(isIndeterminate);
		}
	}
	
	public void setMax(int max) {
		_max = max;
		
		if (_progressBar != null) {
			_progressBar.setMax(max);
		}
	}
	
	public void setProgress(int progress) {
		_progress = progress;
		
		if (_progressBar != null) {
			_progressBar.setProgress(progress);
		}
	}
	
	public void setProgressDialogFragmentListener(ProgressDialogFragmentListener listener) {
		_listener = listener;
	}
	
	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context =
				getTheme() == 0 ?
						getContext()
						:
						new ContextThemeWrapper(getContext(), getTheme());
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout's root must be a ProgressBar or this cast fails; the bar is inflated with no
		// parent because the dialog supplies its own container through setView.
		_progressBar = (ProgressBar) inflater.inflate(R.layout.dialog_fragment_progress, null);

		_progressBar.setMax(_max);
		_progressBar.setProgress(_progress);
		_progressBar.setIndeterminate(_isIndeterminate);

		// The title is a string resource id taken from the Bundle that newInstance writes.
		return new AlertDialog.Builder(context)
				.setView(_progressBar)
				.setTitle(getArguments().getInt("title"))
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// super.onCancel is not called here.
		if (_listener != null) {
			_listener.onCancelled(this);
		}
	}
}
