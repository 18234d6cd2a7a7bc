/*
 * Shows each dialog fragment of the library in a Robolectric AppCompat activity and drives it
 * through its buttons, list rows, pickers or cancel. Every listener call is logged as a string in
 * _calls. Each test compares _calls with the exact sequence expected, so it checks both which
 * callbacks fire and their order. The show, click and cancel helpers idle the main looper, so that
 * posted dismissal and listener work has run before the assertions. Several tests build argument
 * bundles by hand, using the keys the fragments read.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.talvetix.dialoglibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {
	private AppCompatActivity _activity;
	/**
	 * Shared log of listener calls. JUnit makes a new instance of the class per test, so the log
	 * starts empty each time.
	 */
	private final List<String> _calls = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before each test; the splash test later replaces this activity with its own host.
		_activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	/**
	 * Commits the show transaction, runs it and idles the looper, so the dialog has been created
	 * and shown before it is returned.
	 */
	private Dialog show(DialogFragment fragment) {
		fragment.show(_activity.getSupportFragmentManager(), "dialog");
		_activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment.getDialog();
	}

	/**
	 * The buttons are reached through AlertDialog, so this works only for dialogs built as one.
	 */
	private void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void cancel(Dialog dialog) {
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void alertDialogButtonsReachTheListenerOrDismiss() {
		// Title, message and both button labels are all string resources here.
		AlertDialogFragment fragment = AlertDialogFragment.newInstance(android.R.string.dialog_alert_title,
				android.R.string.copy, android.R.string.yes, android.R.string.no);
		fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment f) {
				_calls.add("positive");
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment f) {
				_calls.add("negative");
			}
		});
		Dialog dialog = show(fragment);

		assertEquals(_activity.getString(android.R.string.copy), text(dialog, android.R.id.message));
		assertEquals(_activity.getString(android.R.string.yes), ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Both buttons of the same dialog are tapped, and each tap reaches the listener.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// A second dialog, built by the string factory, is cancelled, and the cancel reaches the
		// cancel listener.
		AlertDialogFragment cancelled = AlertDialogFragment.newInstance("Cancel me", true);
		cancelled.setAlertDialogFragmentCancelListener(f -> _calls.add("cancelled"));
		cancel(show(cancelled));
		assertEquals(Arrays.asList("positive", "negative", "cancelled"), _calls);

		// Without a listener a button dismisses; a string message wins and no negative button shows
		Bundle args = AlertDialogFragment.newInstance(android.R.string.copy, false).getArguments();
		// The factory's arguments are taken and extended, then set on a bare fragment, so
		// messageString sits alongside the message resource.
		args.putString("messageString", "Plain text");
		AlertDialogFragment plain = new AlertDialogFragment();
		plain.setArguments(args);
		dialog = show(plain);
		assertEquals("Plain text", text(dialog, android.R.id.message));
		assertEquals(View.GONE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	/**
	 * Attaches both the single-item and the multi-choice listener, logging the index or the list
	 * of indices.
	 */
	private ListDialogFragment listener(ListDialogFragment fragment) {
		fragment.setListDialogFragmentListener((d, index) -> _calls.add("item " + index));
		fragment.setListDialogFragmentMultiChoiceListener((d, indices) -> _calls.add("items " + indices));
		return fragment;
	}

	@Test
	public void listDialogReportsTheTappedOrCheckedItems() {
		String[] items = {"Red", "Green", "Blue"};
		Dialog dialog = show(listener(ListDialogFragment.newInstance(0, items, true)));
		ListView list = ((AlertDialog) dialog).getListView();
		// Tapping row 2 of a plain list reports it at once.
		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();

		// The presets check rows 0 and 2. Tapping 0 unchecks it and tapping 1 checks it, so OK
		// reports [2, 1]: the preset still checked, then the new one.
		ListDialogFragment multi = listener(ListDialogFragment.newMultiChoiceInstance(0, items, new boolean[] {true, false, true}, false));
		dialog = show(multi);
		list = ((AlertDialog) dialog).getListView();
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("item 2", "items [2, 1]"), _calls);
	}

	@Test
	public void singleChoiceListReportsOnTapOrOnOk() {
		String[] items = {"Low", "High"};
		// Hand-built arguments give a single-choice list with row 1 preselected.
		Bundle args = new Bundle();
		args.putStringArray("items", items);
		args.putBoolean("singleChoice", true);
		args.putInt("checkedItem", 1);
		ListDialogFragment onOk = listener(new ListDialogFragment());
		onOk.setArguments(args);
		Dialog dialog = show(onOk);
		shadowOf(((AlertDialog) dialog).getListView()).performItemClick(0);
		// In single-choice mode a tap only moves the check. Nothing is reported until OK, which
		// then reports row 0.
		assertTrue(_calls.isEmpty());
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		Bundle closing = new Bundle(args);
		// closeOnSelection hides the OK button. A tap then reports the row at once and dismisses
		// the dialog.
		closing.putBoolean("closeOnSelection", true);
		ListDialogFragment onTap = listener(new ListDialogFragment());
		onTap.setArguments(closing);
		dialog = show(onTap);
		assertEquals(View.GONE, ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		shadowOf(((AlertDialog) dialog).getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("item 0", "item 0"), _calls);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void listDialogCancelGoesToTheCancelListenerFirst() {
		String[] items = {"One"};
		ListDialogFragment fragment = ListDialogFragment.newInstance(0, items, true);
		// Listener2 adds button callbacks, so the negative tap reaches it as a negative press.
		fragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener2() {
			@Override
			public void onListDialogNegativeButton(ListDialogFragment d) {
				_calls.add("negative");
			}

			@Override
			public void onListDialogPositiveButton(ListDialogFragment d) {
				_calls.add("positive");
			}

			@Override
			public void onListItemSelected(ListDialogFragment d, int index) {
				_calls.add("item " + index);
			}
		});
		Dialog dialog = show(fragment);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);

		fragment = ListDialogFragment.newInstance(0, items, true);
		// With only a cancel listener set, the negative tap goes to it. Cancelling a dialog set to
		// cancel on outside touch reaches it as well.
		fragment.setListDialogCancelListener(d -> _calls.add("cancel"));
		dialog = show(fragment);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		ListDialogFragment outside = ListDialogFragment.newInstance(0, items, false);
		outside.setListDialogCancelListener(d -> _calls.add("cancel"));
		outside.setCanceledOnTouchOutside(true);
		cancel(show(outside));

		assertEquals(Arrays.asList("negative", "cancel", "cancel"), _calls);
	}

	@Test
	public void textDialogHandsBackTheEnteredText() {
		TextDialogFragment.TextDialogFragmentListener2 listener = new TextDialogFragment.TextDialogFragmentListener2() {
			@Override
			public void onTextDialogCancelled(TextDialogFragment d, String text) {
				_calls.add("cancelled " + text);
			}

			@Override
			public void onTextDialogNeutral(TextDialogFragment d, String text) {
				_calls.add("neutral " + text);
			}

			@Override
			public void onTextDialogCancelled(TextDialogFragment d) {
				_calls.add("cancelled");
			}

			@Override
			public void onTextDialogComplete(TextDialogFragment d, String text) {
				_calls.add("complete " + text);
			}
		};
		// The configurator fills the text field before the dialog is shown, so every button
		// reports "Ann".
		TextDialogFragment fragment = TextDialogFragment.newInstance("Your name")
				.setConfigurator((d, field) -> field.setText("Ann"))
				.setListener(listener);
		// Setting neu adds a neutral button with that resource as its label.
		fragment.getArguments().putInt("neu", android.R.string.untitled);
		Dialog dialog = show(fragment);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		// Negative reports the text through the two-argument cancel callback, while cancelling the
		// dialog itself uses the one-argument form.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		cancel(show(TextDialogFragment.newInstance("Again").setListener(listener)));

		assertEquals(Arrays.asList("complete Ann", "neutral Ann", "cancelled Ann", "cancelled"), _calls);

		// 0 resources: no title or message, and the default buttons
		AlertDialog plain = (AlertDialog) show(TextDialogFragment.newInstance(0, 0, 0, 0));
		assertEquals(_activity.getString(android.R.string.ok), plain.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(_activity.getString(android.R.string.cancel), plain.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void datePickerKeepsJanuaryAndReportsTheDate() {
		// January is month 0, and the picker keeps it rather than treating 0 as unset.
		DatePickerFragment fragment = DatePickerFragment.newInstance(0, 1990, Calendar.JANUARY, 15);
		fragment.setDatePickerFragmentListener((y, m, d) -> _calls.add(y + "-" + m + "-" + d));
		DatePickerDialog dialog = (DatePickerDialog) show(fragment);
		DatePicker picker = dialog.getDatePicker();
		assertEquals(Arrays.asList(1990, 0, 15), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));

		// onDateSet passes the month through unchanged, so 2 is reported as 2.
		fragment.onDateSet(picker, 2001, 2, 3);
		assertEquals(Arrays.asList("2001-2-3"), _calls);

		// A 0 year or day stands for today
		fragment = DatePickerFragment.newInstance(0, 0, 5, 0);
		// Only the year and month are compared; month 5 is kept, while the year comes from the
		// clock.
		picker = ((DatePickerDialog) show(fragment)).getDatePicker();
		Calendar now = Calendar.getInstance();
		assertEquals(Arrays.asList(now.get(Calendar.YEAR), 5), Arrays.asList(picker.getYear(), picker.getMonth()));
	}

	/**
	 * Builds the arguments directly, including greatScott, which selects the PAST or FUTURE limit
	 * mode, or none when null. Every listener call is logged.
	 */
	private CustomDatePickerFragment customDatePicker(String timeTravel, int year) {
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", Calendar.MARCH);
		args.putInt("day", 4);
		args.putString("greatScott", timeTravel);
		CustomDatePickerFragment fragment = new CustomDatePickerFragment();
		fragment.setArguments(args);
		fragment.setCustomDatePickerListener(new CustomDatePickerFragment.CustomDatePickerListener() {
			@Override
			public void onCancelled(CustomDatePickerFragment f) {
				_calls.add("cancelled");
			}

			@Override
			public void onNegativeButtonClick(CustomDatePickerFragment f) {
				_calls.add("negative");
			}

			@Override
			public void onDateSelected(CustomDatePickerFragment f, int y, int m, int d) {
				_calls.add(y + "-" + m + "-" + d);
			}
		});
		return fragment;
	}

	/**
	 * Depth-first search that returns the first view of the type, the root included, or null when
	 * none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void customDatePickerLimitsAndReports() {
		// Next year's date lies after today, so a limit taken from today would put it out of
		// reach.
		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		Dialog past = show(customDatePicker("PAST", nextYear));
		DatePicker picker = find(past.getWindow().getDecorView(), DatePicker.class);
		// PAST keeps a future initial date selectable: its limit is that date, not today
		assertEquals(new GregorianCalendar(nextYear, Calendar.MARCH, 4).getTimeInMillis(), picker.getMaxDate());
		// After the picker is moved to year 2000, month 1, day 2, OK reports 2000-1-2, passing the
		// month through as given.
		picker.updateDate(2000, 1, 2);
		click(past, DialogInterface.BUTTON_POSITIVE);

		Dialog future = show(customDatePicker("FUTURE", 2000));
		picker = find(future.getWindow().getDecorView(), DatePicker.class);
		// FUTURE keeps a past initial date selectable: its limit is that date, not today
		assertEquals(new GregorianCalendar(2000, Calendar.MARCH, 4).getTimeInMillis(), picker.getMinDate());
		click(future, DialogInterface.BUTTON_NEGATIVE);
		// With no mode set, cancelling reaches onCancelled.
		cancel(show(customDatePicker(null, 2000)));

		assertEquals(Arrays.asList("2000-1-2", "negative", "cancelled"), _calls);
	}

	@Test
	public void timePickerStartsAtTheGivenTimeAndReports() {
		TimePickerFragment fragment = TimePickerFragment.newInstance(0, 7, 45);
		fragment.setTimePickerFragmentListener((h, m) -> _calls.add(h + ":" + m));
		TimePickerDialog dialog = (TimePickerDialog) show(fragment);
		TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
		// The picker starts at the given 7:45.
		assertEquals(Arrays.asList(7, 45), Arrays.asList(picker.getHour(), picker.getMinute()));

		// onTimeSet reports hour and minute unpadded, here 21:5, and once the looper is idled the
		// dialog is gone.
		fragment.onTimeSet(picker, 21, 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("21:5"), _calls);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void progressDialogShowsItsBarAndReportsCancel() {
		ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(android.R.string.untitled);
		// Values set before showing are kept and applied when the bar is built.
		fragment.setIndeterminate(true);
		fragment.setMax(10);
		fragment.setProgress(4);
		fragment.setProgressDialogFragmentListener(d -> _calls.add("cancelled"));
		Dialog dialog = show(fragment);
		ProgressBar bar = find(dialog.getWindow().getDecorView(), ProgressBar.class);
		assertTrue(bar.isIndeterminate());
		// Setters called after showing update the live bar. Clearing indeterminate exposes max 10
		// and progress 4, and progress then moves to 7.
		fragment.setIndeterminate(false);
		assertEquals(Arrays.asList(10, 4), Arrays.asList(bar.getMax(), bar.getProgress()));
		fragment.setProgress(7);
		assertFalse(bar.isIndeterminate());
		assertEquals(7, bar.getProgress());
		cancel(dialog);
		assertEquals(Arrays.asList("cancelled"), _calls);
	}

	public static class SplashHostActivity extends AppCompatActivity implements SplashDialogFragment.SplashDialogFragmentDrawableProvider {
		/**
		 * Static, so the test can check that the fragment shows this exact drawable from the
		 * provider.
		 */
		static final Drawable SPLASH = new ColorDrawable(Color.BLUE);

		@Override
		public Drawable getSplashDialogFragmentDrawable() {
			return SPLASH;
		}
	}

	@Test
	public void splashDialogShowsItsImageAndLoadingText() {
		Bundle args = new Bundle();
		// The arguments give the image resource and the colour of the loading text; this splash
		// cannot be cancelled.
		args.putInt("imageResource", com.quavaren.wallaby.R.drawable.ic_launcher);
		args.putInt("loadingColor", Color.RED);
		SplashDialogFragment fragment = new SplashDialogFragment();
		fragment.setArguments(args);
		show(fragment);
		View root = fragment.getView();
		assertNotNull(((ImageView) root.findViewById(R.id.splashImage)).getDrawable());
		assertEquals(Color.RED, ((TextView) root.findViewById(R.id.dialogSplashLoading)).getCurrentTextColor());
		assertFalse(fragment.isCancelable());

		// This host provides the drawable, so with empty arguments the image comes from it and
		// there is no loading text. Reassigning _activity makes show use this host's fragment
		// manager.
		_activity = Robolectric.buildActivity(SplashHostActivity.class).setup().get();
		fragment = new SplashDialogFragment();
		fragment.setArguments(new Bundle());
		show(fragment);
		root = fragment.getView();
		assertNull(root.findViewById(R.id.dialogSplashLoading));
		assertEquals(SplashHostActivity.SPLASH, ((ImageView) root.findViewById(R.id.splashImage)).getDrawable());
	}
}
