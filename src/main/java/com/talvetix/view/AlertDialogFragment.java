/*
 * Builds an alert dialog from arguments that the static newInstance factories store, so the dialog
 * can be rebuilt from its Bundle. Title and message each come from a plain string or a resource
 * id, and onCreateDialog prefers the string. Button clicks go to an AlertDialogFragmentListener if
 * one is set and otherwise just dismiss; cancelling is reported separately to the cancel listener.
 * Both listeners live in fields, not in the arguments, so they must be set again on a recreated
 * fragment.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
	private AlertDialogFragmentCancelListener _cancelListener;
	private AlertDialogFragmentListener _listener;

	public static AlertDialogFragment newInstance(int messageResource,
			boolean cancelable) {
		// A title id of 0 means no title, and onCreateDialog skips it.
		return newInstance(0, messageResource, cancelable);
	}

	public static AlertDialogFragment newInstance(int titleResource, int messageResource,
			boolean cancelable) {
		final AlertDialogFragment fragment = new AlertDialogFragment();
		final Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putInt("messageResource", messageResource);
		args.putBoolean("showCancel", cancelable);

		fragment.setArguments(args);

		return fragment;
	}

	public static AlertDialogFragment newInstance(int titleResource, int messageResource,
			int positiveResource, int negativeResource) {
		final AlertDialogFragment fragment = new AlertDialogFragment();
		final Bundle args = new Bundle(5);
		args.putInt("titleResource", titleResource);
		args.putInt("messageResource", messageResource);
		// Passing 0 for the negative id hides that button. Passing 0 for the positive id falls
		// back to OK in onCreateDialog.
		args.putBoolean("showCancel", negativeResource != 0);
		args.putInt("positiveResource", positiveResource);
		args.putInt("negativeResource", negativeResource);

		fragment.setArguments(args);

		return fragment;
	}

	public static AlertDialogFragment newInstance(String message,
			boolean cancelable) {
		// A null title is skipped when the dialog is built.
		return newInstance(null, message, cancelable);
	}

	public static AlertDialogFragment newInstance(String title,
			String message, boolean cancelable) {
		final AlertDialogFragment fragment = new AlertDialogFragment();
		final Bundle args = new Bundle(3);
		args.putString("titleString", title);
		args.putString("messageString", message);
		args.putBoolean("showCancel", cancelable);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int titleResource = args.getInt("titleResource");
		final String titleString = args.getString("titleString");
		final int messageResource = args.getInt("messageResource");
		final String messageString = args.getString("messageString");
		final boolean showCancel = args.getBoolean("showCancel");
		// The default covers factories that store no positive id. The 0 check covers the
		// two-button factory when it is called with 0.
		int positiveButtonText = args.getInt("positiveResource", android.R.string.ok);

		if (positiveButtonText == 0) positiveButtonText = android.R.string.ok;

		// Wrap the context in the fragment's theme, if one is set
		final Context context = getTheme() == 0 ? getContext() : new ContextThemeWrapper(getContext(), getTheme());

		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This code calls dismiss() only when no listener is set; a set listener
						// takes over handling the click.
						if (_listener != null) {
							_listener.onAlertDialogPositiveButton(
									AlertDialogFragment.this);
						} else {
							dismiss();
						}
					}
				});

		// A string title wins over a resource id, and with neither set the dialog has no title.
		if (titleString != null) {
			builder.setTitle(titleString);
		} else if (titleResource != 0) {
			builder.setTitle(titleResource);
		}

		if (messageString != null) {
			builder.setMessage(messageString);
		} else if (messageResource != 0) {
			builder.setMessage(messageResource);
		}

		if (showCancel) {
			// Factories that store no negative id fall back to the system Cancel label.
			final int negativeButtonText = args.getInt("negativeResource", android.R.string.cancel);

			builder.setNegativeButton(negativeButtonText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (_listener != null) {
								_listener.onAlertDialogNegativeButton(
										AlertDialogFragment.this);
							} else {
								dismiss();
							}
						}
					});
		}

		return builder.create();
	}

	/**
	 * Called when the dialog is cancelled rather than answered by a button. With no cancel
	 * listener set, nothing happens.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (_cancelListener != null) {
			_cancelListener.onCancelled(this);
		}
	}

	public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
		_listener = listener;
	}

	public void setAlertDialogFragmentCancelListener(AlertDialogFragmentCancelListener listener) {
		_cancelListener = listener;
	}

	public interface AlertDialogFragmentListener {
		void onAlertDialogPositiveButton(AlertDialogFragment fragment);

		void onAlertDialogNegativeButton(AlertDialogFragment fragment);
	}

	public interface AlertDialogFragmentCancelListener {
		void onCancelled(AlertDialogFragment fragment);
	}
}
