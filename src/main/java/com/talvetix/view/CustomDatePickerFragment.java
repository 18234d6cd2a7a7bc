/*
 * Shows a DatePicker inside an alert dialog, configured only from arguments that the caller must
 * set: start year, zero-based month and day, plus an optional title, button labels, theme and a
 * TimeTravel name that limits the picker to past or future dates. The picker is kept in a field so
 * that the positive button can read the chosen date when clicked. Both buttons and cancellation
 * report to one CustomDatePickerListener, if one is set.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomDatePickerFragment extends DialogFragment {
	private DatePicker _datePicker;
	private CustomDatePickerListener _listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final int year = args.getInt("year");
		final int month = args.getInt("month");
		final int day = args.getInt("day");
		final int title = args.getInt("title");
		final int positiveButtonText = args.getInt("positiveResource");
		final int negativeButtonText = args.getInt("negativeResource");
		final int themeArgument = args.getInt("theme");
		// A theme argument of 0 falls back to the fragment's theme. If that is also 0, the context
		// is used unwrapped.
		final int theme = themeArgument == 0 ? getTheme() : themeArgument;
		final String greatScott = args.getString("greatScott");
		// A missing name means no limit. A stored name must match a TimeTravel constant exactly,
		// because valueOf throws otherwise.
		final TimeTravel timeTravel = greatScott == null ? TimeTravel.BOTH : TimeTravel.valueOf(greatScott);

		final int positiveText = positiveButtonText == 0 ? android.R.string.ok : positiveButtonText;
		final int negativeText = negativeButtonText == 0 ? android.R.string.cancel : negativeButtonText;

		// Wrap the context in the chosen theme, if one is set
		final Context context = theme == 0 ? getContext() : new ContextThemeWrapper(getContext(), theme);

		_datePicker = new DatePicker(context);
		// Below Android N this shows the spinners and the calendar together; from N on the picker
		// keeps its default look.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			_datePicker.setSpinnersShown(true);
			_datePicker.setCalendarViewShown(true);
		}
		// A null change listener means the date is read only when the positive button is clicked.
		_datePicker.init(year, month, day, null);

		if(timeTravel != TimeTravel.BOTH){
			final Calendar now = Calendar.getInstance();
			final Calendar inputDate = new GregorianCalendar(year, month, day);

			if (timeTravel == TimeTravel.PAST){
				// The bound never excludes the start date. For PAST, a start date after now raises
				// the maximum to that date; otherwise the maximum is now.
				final Calendar maxDate = inputDate.after(now) ? inputDate : now;

				_datePicker.setMaxDate(maxDate.getTimeInMillis());
			} else {
				// FUTURE mirrors this and takes the earlier of the start date and now as the
				// minimum.
				final Calendar minDate = inputDate.before(now) ? inputDate : now;

				_datePicker.setMinDate(minDate.getTimeInMillis());
			}
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setView(_datePicker)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The date is read from the picker at click time, so it reflects the
						// user's last change.
						if (_listener != null) {
							_listener.onDateSelected(
									CustomDatePickerFragment.this,
									_datePicker.getYear(),
									_datePicker.getMonth(),
									_datePicker.getDayOfMonth());
						}
					}
				})
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_listener != null) {
							_listener.onNegativeButtonClick(
									CustomDatePickerFragment.this);
						}
					}
				});

		if (title != 0) {
			builder.setTitle(title);
		}

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (_listener != null) {
			_listener.onCancelled(this);
		}
	}

	public void setCustomDatePickerListener(CustomDatePickerListener listener) {
		_listener = listener;
	}

	public interface CustomDatePickerListener {
		void onCancelled(CustomDatePickerFragment fragment);
		void onNegativeButtonClick(CustomDatePickerFragment fragment);
		void onDateSelected(CustomDatePickerFragment fragment, int year, int monthOfYear, int dayOfMonth);
	}

	public enum TimeTravel {
		BOTH,
		PAST,
		FUTURE,
	}
}
