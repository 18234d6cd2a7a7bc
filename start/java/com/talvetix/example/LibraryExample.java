/*
 * Shows three dialog fragments of the com.talvetix library in a bare AppCompatActivity, then a
 * page in WebActivity, printing each screen and each listener call. Each dialog goes through show,
 * which opens it, prints its title, message, rows and visible buttons and returns it, then tap
 * presses a button. run sets _activity first, since show needs its fragment manager. The web page
 * is passed as HTML in the "link" extra and read back from the WebView's last loaded data.
 */
package com.talvetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.talvetix.activity.WebActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TextDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the com.talvetix library, run by the README's start command (not a test): shows its
 * dialogs in an activity under Robolectric, then a page in WebActivity, and prints what the screen shows
 * and what the listeners hear.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	/**
	 * Host for the dialogs; set at the start of run, before any show.
	 */
	private AppCompatActivity _activity;

	private AlertDialog show(DialogFragment fragment) {
		fragment.show(_activity.getSupportFragmentManager(), "example");
		// Executing the pending transaction and idling the looper make the dialog exist before
		// getDialog reads it.
		_activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// The cast requires the fragment to build an androidx AlertDialog.
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		// Title and message views may be absent, hence the null checks below.
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		TextView message = dialog.findViewById(android.R.id.message);
		System.out.println("screen: dialog \"" + (title == null ? "" : title.getText()) + "\""
				+ (message != null && message.getText().length() > 0 ? " saying \"" + message.getText() + "\"" : ""));
		ListView list = dialog.getListView();
		// Dialogs without a list give null, so the null test comes before the adapter is read.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			System.out.println("  row " + i + ": " + list.getAdapter().getItem(i));
		}
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
			Button button = dialog.getButton(which);
			// Buttons a dialog does not use are null or hidden and are not printed.
			if (button != null && button.getVisibility() == Button.VISIBLE) {
				System.out.println("  button: " + button.getText());
			}
		}
		return dialog;
	}

	private void tap(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() {
		_activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

		AlertDialogFragment alert = AlertDialogFragment.newInstance("Now playing", "Wallaby radio is live.", true);
		alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
			@Override
			public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
				System.out.println("listener: alert OK");
				// The listener dismisses the dialog itself.
				fragment.dismiss();
			}

			@Override
			public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
				fragment.dismiss();
			}
		});
		tap(show(alert), DialogInterface.BUTTON_POSITIVE);

		ListDialogFragment list = ListDialogFragment.newMultiChoiceInstance(0,
				new String[] {"News", "Sports", "Weather"}, new boolean[] {true, false, false}, true);
		list.setListDialogFragmentMultiChoiceListener((dialog, items) -> System.out.println("listener: chosen rows " + items));
		AlertDialog listDialog = show(list);
		// Clicks row 2, Weather, before OK so the listener prints the chosen rows.
		shadowOf(listDialog.getListView()).performItemClick(2);
		tap(listDialog, DialogInterface.BUTTON_POSITIVE);

		TextDialogFragment text = TextDialogFragment.newInstance("Your name")
				.setConfigurator((dialog, field) -> field.setText("Ann"))
				.setListener(new TextDialogFragment.TextDialogFragmentListener() {
					@Override
					public void onTextDialogCancelled(TextDialogFragment dialog) {
						System.out.println("listener: text cancelled");
					}

					@Override
					public void onTextDialogComplete(TextDialogFragment dialog, String enteredText) {
						System.out.println("listener: text entered \"" + enteredText + "\"");
					}
				});
		tap(show(text), DialogInterface.BUTTON_POSITIVE);

		Intent page = new Intent(_activity, WebActivity.class)
				.putExtra("title", "Contest rules")
				.putExtra("link", "<h1>Contest rules</h1><p>One entry a day.</p>");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
		System.out.println("screen: web page \"" + web.getTitle() + "\" showing "
				+ shadowOf((WebView) web.findViewById(com.talvetix.webactivity.R.id.browserWeb)).getLastLoadDataWithBaseURL().data);
		for (int id : new int[] {com.talvetix.webactivity.R.id.butBrowserLeft, com.talvetix.webactivity.R.id.butBrowserRight,
				com.talvetix.webactivity.R.id.butBrowserStop, com.talvetix.webactivity.R.id.butBrowserX}) {
			// The browser buttons are printed by content description.
			System.out.println("  button: " + web.findViewById(id).getContentDescription());
		}
		// The X button closes the page, so this prints true.
		web.findViewById(com.talvetix.webactivity.R.id.butBrowserX).performClick();
		System.out.println("web page closed: " + web.isFinishing());
	}
}
