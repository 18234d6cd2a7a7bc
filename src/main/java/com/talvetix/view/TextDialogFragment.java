/*
 * Prompts for text in an AlertDialog built from an argument Bundle of resource ids or strings, and
 * reports the entered text through a listener. A caller creates it with a factory and can chain
 * setListener and setConfigurator; the configurator then receives the freshly inflated EditText
 * before the dialog is assembled. Button clicks read the field's text at click time.
 * TextDialogFragmentListener2 also receives that text on the negative button, and it is the only
 * listener told of the neutral button.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.talvetix.dialoglibrary.R;

@SuppressWarnings("unused")
public class TextDialogFragment extends DialogFragment {
	@SuppressWarnings("WeakerAccess")
	public interface TextDialogConfigurator {
		void onConfigureTextDialog(TextDialogFragment dialog, EditText textField);
	}
	
	@SuppressWarnings("WeakerAccess")
	public interface TextDialogFragmentListener {
		void onTextDialogCancelled(TextDialogFragment dialog);
		void onTextDialogComplete(TextDialogFragment dialog, String enteredText);
	}
	
	@SuppressWarnings("WeakerAccess")
	public interface TextDialogFragmentListener2 extends TextDialogFragmentListener {
		void onTextDialogCancelled(TextDialogFragment dialog, String enteredText);
		void onTextDialogNeutral(TextDialogFragment dialog, String enteredText);
	}
	
	private TextDialogConfigurator _configurator;
	private TextDialogFragmentListener _listener;
	/**
	 * Set in onCreateDialog; the button handlers read it, so they rely on this fragment having
	 * built the dialog.
	 */
	private EditText _textField;
	
	/**
	 * A resource of 0 stands for none: no title or message, and the default button labels.
	 */
	public static TextDialogFragment newInstance(int titleResource, int messageResource, int posButtonResource, int negButtonResource) {
		TextDialogFragment newFragment = new TextDialogFragment();
		
		Bundle args = new Bundle(4);
		args.putInt("title", titleResource);
		args.putInt("message", messageResource);
		args.putInt("pos", posButtonResource);
		args.putInt("neg", negButtonResource);
		
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	/**
	 * In this title-only variant the int keys are absent, so getInt yields 0; the title string is
	 * used and the buttons get their default OK and Cancel labels.
	 */
	public static TextDialogFragment newInstance(String title) {
		TextDialogFragment newFragment = new TextDialogFragment();
		
		Bundle args = new Bundle(1);
		args.putString("titleString", title);
		
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	/**
	 * Returns this so the call can be chained after a factory. The configurator must be set before
	 * onCreateDialog runs, while the listener is read only when a button is clicked.
	 */
	public TextDialogFragment setListener(TextDialogFragmentListener listener) {
		_listener = listener;
		return this;
	}
	
	public TextDialogFragment setConfigurator(TextDialogConfigurator configurator) {
		_configurator = configurator;
		return this;
	}
	
	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		Context context =
				getTheme() == 0 ?
						getContext()
						:
						new ContextThemeWrapper(getContext(), getTheme());
		LayoutInflater inflater = LayoutInflater.from(context);
		_textField = (EditText) inflater.inflate(R.layout.dialog_fragment_text, null);
		
		// Let the configurator customise the text field before the dialog is built.
		if (_configurator != null) {
			_configurator.onConfigureTextDialog(this, _textField);
		}
		
		// A zero button resource falls back to the platform OK and Cancel strings.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setView(_textField)
				.setNegativeButton(args.getInt("neg") != 0 ? args.getInt("neg") : android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Listener2 gets the text-carrying cancel callback instead of the
						// one-argument one, never both.
						if (_listener instanceof TextDialogFragmentListener2) {
							((TextDialogFragmentListener2) _listener).onTextDialogCancelled(TextDialogFragment.this, _textField.getText().toString());
						} else if (_listener != null) {
							_listener.onTextDialogCancelled(TextDialogFragment.this);
						}
					}
				})
				.setPositiveButton(args.getInt("pos") != 0 ? args.getInt("pos") : android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_listener != null) {
							_listener.onTextDialogComplete(TextDialogFragment.this, _textField.getText().toString());
						}
					}
				});
		
		// A neutral button is only added when a non-zero resource is given, and only
		// TextDialogFragmentListener2 is told of it.
		if (args.containsKey("neu") && args.getInt("neu") != 0) {
			builder.setNeutralButton(args.getInt("neu"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (_listener instanceof TextDialogFragmentListener2) {
						((TextDialogFragmentListener2) _listener).onTextDialogNeutral(TextDialogFragment.this, _textField.getText().toString());
					}
				}
			});
		}
		
		// Non-zero integer resources take precedence over their string counterparts.
		if (args.getInt("title") != 0) {
			builder.setTitle(args.getInt("title"));
		} else if (args.containsKey("titleString")) {
			builder.setTitle(args.getString("titleString"));
		}
		
		if (args.getInt("message") != 0) {
			builder.setMessage(args.getInt("message"));
		} else if (args.containsKey("messageString")) {
			builder.setMessage(args.getString("messageString"));
		}
		
		AlertDialog alertDialog = builder.create();
		// The ssi flag forces the soft keyboard to show whenever the dialog window exists; when
		// the key is absent, getBoolean yields false.
		if (args.getBoolean("ssi") && alertDialog.getWindow() != null) {
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		
		return alertDialog;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Both cancel paths call the one-argument callback, even for TextDialogFragmentListener2.
		super.onCancel(dialog);
		
		if (_listener != null) {
			_listener.onTextDialogCancelled(this);
		}
	}
}
