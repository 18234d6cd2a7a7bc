/*
 * Wraps the platform DatePickerDialog in a fragment whose title and starting date come from
 * newInstance arguments. When a date is set, it dismisses itself and passes the date to a
 * DatePickerFragmentListener.
 */
package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private DatePickerFragmentListener _listener;

	/**
	 * Passing 0 for the year or day starts the picker on today's value. The month is zero-based
	 * and is always stored here, so it is used as given.
	 */
	public static DatePickerFragment newInstance(int titleResource, int year, int month, int day) {
		final DatePickerFragment fragment = new DatePickerFragment();
		final Bundle args = new Bundle(4);
		args.putInt("titleResource", titleResource);
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int titleResource = args.getInt("titleResource");
		int year = args.getInt("year");
		int month = args.getInt("month", -1);
		int day = args.getInt("day");

		final Calendar c = Calendar.getInstance();

		// A 0 year or day, or a missing month (January is month 0), is replaced with today's value.
		if (year == 0) {
			year = c.get(Calendar.YEAR);
		}
		if (month == -1) {
			month = c.get(Calendar.MONTH);
		}
		if (day == 0) {
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		// Wrap the context in the fragment's theme, if one is set
		final Context context = getTheme() == 0 ? getContext() : new ContextThemeWrapper(getContext(), getTheme());

		// This fragment is the date-set callback, so the chosen date arrives in onDateSet below.
		final DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);

		// A title id of 0 leaves the dialog's own default title.
		if (titleResource != 0) {
			dialog.setTitle(titleResource);
		}

		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Dismisses before notifying, so the dialog is already closing when the listener runs.
		dismiss();

		if (_listener != null) {
			_listener.onDateSet(year, month, dayOfMonth);
		}
	}

	public void setDatePickerFragmentListener(DatePickerFragmentListener listener) {
		_listener = listener;
	}

	public interface DatePickerFragmentListener {
		void onDateSet(int year, int month, int day);
	}
}
