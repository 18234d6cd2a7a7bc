/*
 * Shows a list dialog of share targets for a Shareable and, by the position the user picks, sends
 * it to the Facebook share dialog, a Twitter share activity, an email chooser, an SMS app or a
 * browser. Labels come from the share_options string array, and each switch maps list positions to
 * handlers by that array's order, so the array and the case indexes must change together. Items
 * that are not browsable get a copy without the last label, taken to be the browser entry. The
 * second shareItem puts a caller-supplied option first and shifts every built-in index up by one.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.talvetix.view.TwitterShareActivity;

public class ShareUtil {
    private static final String TAG = ShareUtil.class.getSimpleName();

    public interface CustomShareHandler {
        void onShareItem(Shareable item);
    }

    private final FragmentActivity _activity;
    private final Twitter _twitter;
    /**
     * Labels in the order the switch statements expect: Facebook, Twitter, Email, Text Message,
     * Web Browser.
     */
    private final String[] _shareOptions;
    private final String[] _shareOptionsNoBrowser;
    private ShareDialog _facebookShareDialog;

    public ShareUtil(FragmentActivity activity, Twitter twitter) {
        _activity = activity;
        _twitter = twitter;
        _shareOptions = _activity.getResources().getStringArray(R.array.share_options);
        // This copy drops only the last label. With five labels it holds positions 0–3, so case 4
        // is never chosen. An empty array would give length −1 and throw
        // NegativeArraySizeException.
        _shareOptionsNoBrowser = new String[_shareOptions.length - 1];
        System.arraycopy(_shareOptions, 0, _shareOptionsNoBrowser, 0, _shareOptionsNoBrowser.length);
    }

    public void shareItem(final Shareable item) {
        ListDialogFragment dialog = ListDialogFragment.newInstance(0, item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser, true);
        dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment fragment, int which) {
                // which is the position in the array actually shown, so it depends on whether the
                // browser entry was dropped.
                switch (which) {
                    case 0: // Facebook
                        doShareByFacebook(item);
                        break;
                    case 1: // Twitter
                        doShareByTwitter(item);
                        break;
                    case 2: // Email
                        doShareByEmail(item);
                        break;
                    case 3: // Text Message
                        doShareByText(item);
                        break;
                    case 4: // Web Browser
                        openInBrowser(item.getLink());
                        break;
                }
            }
        });
        dialog.show(_activity.getSupportFragmentManager(), "list");
    }

    public void shareItem(final Shareable item, String customOption, final CustomShareHandler customShareHandler) {
        String[] options = item.isBrowsable() ? _shareOptions : _shareOptionsNoBrowser;
        // Example: with five labels and a browsable item, allOptions has six entries, with the
        // custom option at 0, Facebook at 1 and Web Browser at 5.
        String[] allOptions = new String[options.length + 1];
        allOptions[0] = customOption;
        System.arraycopy(options, 0, allOptions, 1, options.length);
        ListDialogFragment dialog = ListDialogFragment.newInstance(0, allOptions, true);
        dialog.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment fragment, int which) {
                switch (which) {
                    case 0: // Custom
                        // With a null handler, choosing the custom option does nothing.
                        if (customShareHandler != null) {
                            customShareHandler.onShareItem(item);
                        }
                        break;
                    case 1: // Facebook
                        doShareByFacebook(item);
                        break;
                    case 2: // Twitter
                        doShareByTwitter(item);
                        break;
                    case 3: // Email
                        doShareByEmail(item);
                        break;
                    case 4: // Text Message
                        doShareByText(item);
                        break;
                    case 5: // Web Browser
                        openInBrowser(item.getLink());
                        break;
                }
            }
        });
        dialog.show(_activity.getSupportFragmentManager(), "list");
    }

    private void doShareByFacebook(Shareable shareable) {
        // The title uses the short message. The description formats the app name with the full
        // message.
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareable.getLink()))
                .setContentTitle(shareable.getShortMessage())
                .setContentDescription(_activity.getString(R.string.share_facebook_subject_format,
                        _activity.getString(R.string.app_name), shareable.getFullMessage()))
                .build();
        // If the SDK cannot show a link dialog, the failure is only logged and the user sees
        // nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // The dialog is created on first use and reused for later shares from this activity.
            if (_facebookShareDialog == null) {
                _facebookShareDialog = new ShareDialog(_activity);
            }
            _facebookShareDialog.show(linkContent);
        } else {
            Log.w(TAG, "Unable to show Facebook share dialog.");
        }
    }

    private void doShareByTwitter(Shareable shareable) {
        // Without a Twitter configuration, choosing Twitter silently does nothing.
        if (_twitter == null) {
            return;
        }
        Intent intent = new Intent(_activity, TwitterShareActivity.class);
        // The tweet text formats the app name, short message and link. The credentials and
        // callback URL go as extras for TwitterShareActivity to read.
        intent.putExtra("message", _activity.getString(R.string.share_twitter_message_format,
                _activity.getString(R.string.app_name), shareable.getShortMessage(), shareable.getLink()));
        intent.putExtra("_consumerKey", _twitter.getConsumerKey());
        intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
        intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
        _activity.startActivity(intent);
    }

    private void doShareByEmail(Shareable shareable) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Sending to mailto: narrows the chooser to mail apps. The body is HTML converted by
        // Html.fromHtml.
        intent.setData(Uri.parse("mailto:"));
        // An item without its own subject gets one formatted from the app name.
        String subject = shareable.getSubject();
        if (subject == null) {
            subject = _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_activity.getString(R.string.share_email_message_format,
                shareable.getFullMessage(), shareable.getLink())));
        // The chooser lets the user pick a mail app even if a default is set.
        _activity.startActivity(Intent.createChooser(intent, _activity.getString(R.string.share_choose_email)));
    }

    private void doShareByText(Shareable shareable) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        // SMS apps read sms_body as the draft text, formatted as "full message - link".
        intent.putExtra("sms_body", shareable.getFullMessage() + " - " + shareable.getLink());

        // resolveActivity checks first that some app handles smsto:, so startActivity cannot throw
        // ActivityNotFoundException. Otherwise an alert is shown.
        if (intent.resolveActivity(_activity.getPackageManager()) != null) {
            _activity.startActivity(intent);
        } else {
            AlertDialogFragment.newInstance(R.string.share_sms_not_available, false).show(_activity.getSupportFragmentManager(), "alert");
        }
    }

    private void openInBrowser(String link) {
        // A null or empty link is ignored without any feedback.
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

            // The same guard as for SMS: with no app to open the link, an alert is shown instead.
            if (intent.resolveActivity(_activity.getPackageManager()) != null) {
                _activity.startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false).show(_activity.getSupportFragmentManager(), "alert");
            }
        }
    }
}
