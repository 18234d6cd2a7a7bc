/*
 * Shows a list in an AlertDialog in one of three modes chosen from the argument Bundle:
 * multi-choice with checkboxes, single-choice with radio buttons, or a plain list where a tap
 * picks an item. The static factories fill the Bundle, onCreateDialog reads it to build the
 * dialog, and this class receives both item and button clicks, routing them in onClick to
 * whichever listener the setters stored. Multi-choice state lives in _selectedItems, seeded from
 * the checked flags and updated on each toggle, while single-choice state lives in _selectedItem.
 * The cancel-on-touch-outside flag must be set before the dialog is created, but listeners are
 * read at click time.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ListDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	private static final String TAG = ListDialogFragment.class.getSimpleName();
	
	public interface ListDialogFragmentListener2 extends ListDialogFragmentListener {
		public void onListDialogNegativeButton(ListDialogFragment dialog);
		public void onListDialogPositiveButton(ListDialogFragment dialog);
	}
	
	public interface ListDialogFragmentListener {
		public void onListItemSelected(ListDialogFragment dialog, int itemIndex);
	}
	
	public interface ListDialogFragmentMultiChoiceListener {
		public void onListItemsSelected(ListDialogFragment dialog, List<Integer> itemIndices);
	}
	
	public interface ListDialogCancelListener {
		public void onCancel(ListDialogFragment dialog);
	}
	
	private ListDialogCancelListener _cancelListener;
	/**
	 * Read only in onCreateDialog, so setCanceledOnTouchOutside must be called before the dialog
	 * is created to have any effect.
	 */
	private boolean _canceledOnTouchOutside;
	private boolean _closeOnSelection;
	private boolean _isMultiChoice;
	private boolean _isSingleChoice;
	@SuppressWarnings("FieldCanBeLocal")
	private ListDialogFragmentListener _listener;
	@SuppressWarnings("FieldCanBeLocal")
	private ListDialogFragmentMultiChoiceListener _multiChoiceListener;
	private int _selectedItem;
	/**
	 * Indices of checked items in the order they were checked, seeded from the checked flags; this
	 * same list object is handed to the multi-choice listener.
	 */
	private ArrayList<Integer> _selectedItems;
	
	@SuppressWarnings("unused")
	public static ListDialogFragment newInstance(
			int titleResource,
			String[] listItems,
			boolean showCancelButton) {
			
		ListDialogFragment newFragment = new ListDialogFragment();
		
		Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putStringArray("items", listItems);
		args.putBoolean("showCancel", showCancelButton);
		
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	@SuppressWarnings("unused")
	public static ListDialogFragment newMultiChoiceInstance(
			int titleResource,
			String[] listItems,
			boolean[] checkedItems,
			boolean showCancelButton) {
			
		ListDialogFragment newFragment = new ListDialogFragment();
		
		Bundle args = new Bundle(5);
		args.putInt("titleResource", titleResource);
		args.putStringArray("items", listItems);
		args.putBoolean("showCancel", showCancelButton);
		args.putBoolean("multiChoice", true);
		args.putBooleanArray("checkedItems", checkedItems);
				
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		_isMultiChoice = args.getBoolean("multiChoice", false);
		_isSingleChoice = args.getBoolean("singleChoice", false);
		int titleResource = args.getInt("titleResource");
		int messageResource = args.getInt("messageResource");
		
		Log.d(TAG, "onCreateDialog: multiChoice = " + _isMultiChoice);
		
		Context context =
				getTheme() == 0 ?
						getContext()
						:
						new ContextThemeWrapper(getContext(), getTheme());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		if (_isMultiChoice) {
			boolean[] checkedItems = args.getBooleanArray("checkedItems");
			String[] listItems = args.getStringArray("items");
			_selectedItems = new ArrayList<>(listItems == null ? 0 : listItems.length);
			
			// Example: checked flags {false, true, true} seed [1, 2]; unchecking 1 and then
			// checking 0 gives [2, 0].
			if (checkedItems != null) {
				for (int i = 0; i < checkedItems.length; i++) {
					if (checkedItems[i]) {
						_selectedItems.add(i);
					}
				}
			}
			
			// A click on OK reaches onClick, which reports _selectedItems to the multi-choice
			// listener.
			builder.setMultiChoiceItems(
					listItems,
					checkedItems,
					this)
					.setPositiveButton(android.R.string.ok, this);
		} else if (_isSingleChoice) {
			// An absent checkedItem key yields 0, which preselects the first item.
			_selectedItem = args.getInt("checkedItem");
			_closeOnSelection = args.getBoolean("closeOnSelection");
			
			builder.setSingleChoiceItems(
					args.getStringArray("items"),
					_selectedItem,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_selectedItem = which;
							
							// With closeOnSelection set, a tap reports and dismisses at once, so
							// no OK button is added; otherwise the tap only records the choice
							// until OK is pressed.
							if (_closeOnSelection) {
								if (_listener != null) {
									_listener.onListItemSelected(ListDialogFragment.this, which);
								}
								dismiss();
							}
						}
					});
			
			if (!_closeOnSelection) {
				builder.setPositiveButton(android.R.string.ok, this);
			}
		} else {
			// A tap passes the item index to onClick as which.
			builder.setItems(args.getStringArray("items"), this);
		}
		
		// A non-zero title resource wins over a title string, and the message follows the same
		// rule.
		if (titleResource != 0) {
			builder.setTitle(titleResource);
		} else if (args.containsKey("title")) {
			builder.setTitle(args.getString("title"));
		}
		
		if (messageResource != 0) {
			builder.setMessage(messageResource);
		} else if (args.containsKey("message")) {
			builder.setMessage(args.getString("message"));
		}
		
		if (args.getBoolean("showCancel")) {
			builder.setNegativeButton(android.R.string.cancel, this);
		}
		
		// These run after the default buttons, so they replace the OK or Cancel button with a
		// custom label while keeping this class as the handler.
		if (args.containsKey("positiveResource")) {
			builder.setPositiveButton(args.getInt("positiveResource"), this);
		}
		
		if (args.containsKey("negativeResource")) {
			builder.setNegativeButton(args.getInt("negativeResource"), this);
		}
		
		Dialog result = builder.create();
		result.setCanceledOnTouchOutside(_canceledOnTouchOutside);
		
		return result;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Log.d(TAG, "onCancel");
		super.onCancel(dialog);
		
		// Back presses and outside touches arrive here, while the Cancel button reaches the same
		// listener through onClick instead.
		if (_cancelListener != null) {
			_cancelListener.onCancel(ListDialogFragment.this);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cases are checked in order. Negative goes to the cancel listener, or to Listener2 when
		// no cancel listener is set. A positive click with Listener2 goes only to
		// onListDialogPositiveButton and skips the item callbacks. Otherwise the mode decides, and
		// in plain mode which is the tapped index.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (_cancelListener != null) {
				_cancelListener.onCancel(ListDialogFragment.this);
			} else if (_listener instanceof ListDialogFragmentListener2) {
				((ListDialogFragmentListener2) _listener).onListDialogNegativeButton(this);
			}
		} else if (_listener instanceof ListDialogFragmentListener2 && which == DialogInterface.BUTTON_POSITIVE) {
			((ListDialogFragmentListener2) _listener).onListDialogPositiveButton(this);
		} else if (_isMultiChoice) {
			if (_multiChoiceListener != null) {
				_multiChoiceListener.onListItemsSelected(ListDialogFragment.this, _selectedItems);
			}
		} else if (_isSingleChoice) {
			if (_listener != null) {
				_listener.onListItemSelected(this, _selectedItem);
			}
		} else if (_listener != null) {
			_listener.onListItemSelected(ListDialogFragment.this, which);
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) {
			_selectedItems.add(which);
		} else {
			// Integer.valueOf makes this a remove by value, whereas remove(int) would treat which
			// as a position.
			_selectedItems.remove(Integer.valueOf(which));
		}
	}
	
	public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
		_listener = listener;
	}
	
	public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
		_multiChoiceListener = listener;
	}
	
	public void setListDialogCancelListener(ListDialogCancelListener listener) {
		_cancelListener = listener;
	}
	
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		_canceledOnTouchOutside = canceledOnTouchOutside;
	}
}
