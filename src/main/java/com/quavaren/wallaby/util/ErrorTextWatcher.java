package com.quavaren.wallaby.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;

/**
 * Clears the inline error that TextInputLayoutHelper set on a field once the user edits it; for
 * an e-mail field, only once it holds a valid address.
 */
public class ErrorTextWatcher implements TextWatcher {
	private final EditText _field;
	private final boolean _isEmail;

	/**
	 * Private: use watch, which registers the instance on the same field it clears.
	 */
	private ErrorTextWatcher(EditText field, boolean isEmail) {
		_field = field;
		_isEmail = isEmail;
	}

	public static void watch(EditText field, boolean isEmail) {
		field.addTextChangedListener(new ErrorTextWatcher(field, isEmail));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// A plain field loses its error on any edit, even to empty. An e-mail field keeps it until
		// the whole text is an address.
		if (!_isEmail || Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
			TextInputLayoutHelper.setError(_field, null);
		}
	}
}
