/*
 * Shows a TimePickerDialog seeded from the argument Bundle or from the current time, and passes
 * the chosen hour and minute to a listener. onCreateDialog builds the dialog with this fragment as
 * its OnTimeSetListener, so onTimeSet closes the fragment and forwards the values.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

@SuppressWarnings("unused")
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	private TimePickerFragmentListener _listener;
	
	public interface TimePickerFragmentListener {
		void onTimeSet(int hourOfDay, int minutes);
	}
	
	public static TimePickerFragment newInstance(int titleResource, int initialHour, int initialMinute) {
		TimePickerFragment newFragment = new TimePickerFragment();
		
		Bundle args = new Bundle(3);
		args.putInt("titleResource", titleResource);
		args.putInt("hour", initialHour);
		args.putInt("minute", initialMinute);
		
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int titleResource = args.getInt("titleResource");
		// -1 marks a missing key, and each missing part is filled from the current local time on
		// its own. For example, a stored hour of 9 with no minute gives 9 plus the current minute.
		// A caller that passes -1 gets the same fallback.
		int hourOfDay = args.containsKey("hour") ? args.getInt("hour") : -1;
		int minute = args.containsKey("minute") ? args.getInt("minute") : -1;
		
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		if (hourOfDay == -1) {
			hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		}
		if (minute == -1) {
			minute = c.get(Calendar.MINUTE);
		}
		
		// Create a new instance of TimePickerDialog and return it
		Context context =
				getTheme() == 0 ?
						getContext()
						:
						new ContextThemeWrapper(getContext(), getTheme());
		// The clock format follows the device's 24-hour setting.
		TimePickerDialog result = new TimePickerDialog(context, this, hourOfDay, minute, DateFormat.is24HourFormat(context));
		
		// A zero title resource leaves the dialog's own title in place.
		if (titleResource != 0) {
			result.setTitle(titleResource);
		}
		
		return result;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The fragment is dismissed before the listener is notified, so the listener runs while
		// the fragment is already being removed.
		dismiss();
		
		if (_listener != null) {
			_listener.onTimeSet(hourOfDay, minute);
		}
	}
	
	public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
		_listener = listener;
	}
}
