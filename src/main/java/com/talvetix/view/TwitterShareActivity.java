/*
 * Logs a user into Twitter through OAuth in an embedded WebView, keeps the access token in private
 * shared preferences, and posts a status with optional media, reply target and sensitivity flag.
 * onCreate reads the intent extras, then either rebuilds the client from a saved token or calls
 * doOauth. doOauth fetches a request token off the UI thread and loads its login page; the WebView
 * client catches the callback URL and passes it to readyToTweet, which trades the verifier for an
 * access token and hands it to readyToPost. The shared _twitter client must have its consumer key
 * set before any request, and every setResult call returns _resultIntent.
 */
package com.talvetix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetix.twittershare.R;
import com.talvetix.util.SharedPreferencesEditorWrapper;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Suppressed because url.toLowerCase() in the WebView client uses the default locale.
 */
@SuppressLint("DefaultLocale")
public class TwitterShareActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = TwitterShareActivity.class.getSimpleName();
	
	private SharedPreferences _preferences;
	private String _consumerKey, _consumerSecret;
	private String _callbackUrl;
	private String _inReplyToScreenName;
	/**
	 * Zero means "not a reply"; the post task only sets a reply id when this is non-zero.
	 */
	private long _inReplyToStatusId;
	private Twitter _twitter;
	/**
	 * Copy of the launching intent, so the caller gets its own extras back plus the isLoggedIn
	 * flag.
	 */
	private Intent _resultIntent;
	
	private ProgressBar _webProgress;
	private View _webView;
	private WebView _authWeb;
	private TextView _postingAs;
	private EditText _msgBody;	
	private File _mediaFile;
	private String _message;
	/**
	 * When true, the activity finishes with RESULT_OK as soon as a token exists, without showing
	 * the compose screen.
	 */
	private boolean _isLoginOnly, _isPossiblySensitive = false;
	
	@Override
    @SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_twitter_share);
		Intent intent = getIntent();
		_resultIntent = new Intent(intent);
		
		// _consumerKey, _consumerSecret MUST be provided by the client activity!
		_consumerKey = intent.getStringExtra("_consumerKey");
		_consumerSecret = intent.getStringExtra("_consumerSecret");
		// client must also provide a callback url matching their Twitter app.
		_callbackUrl = intent.getStringExtra("callbackUrl");
		// if present, must be a file.  if not, you'll be getting a null pointer exception
		Uri mediaUri = intent.getParcelableExtra("mediaUri");
		if(mediaUri != null) {
			_mediaFile = new File( mediaUri.getPath() );
		}
		// mark tweet as 'possibly sensitive' (mature content).  Default is false unless specified
		_isPossiblySensitive = intent.getBooleanExtra("possiblySensitive", false);
		
		// If you want to post a reply to another tweeter you can put their status id into the intent.
		_inReplyToStatusId = intent.getLongExtra("inReplyToStatusId", 0);
		_inReplyToScreenName = intent.getStringExtra("inReplyToScreenName");
		// only allow login?  default is false unless specified
		_isLoginOnly = intent.getBooleanExtra("loginOnly", false);
		if(_isLoginOnly) {
			setTitle(R.string.share_twitter_login_title);
		}
		
		_preferences = getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
		// The empty-string defaults make a missing key count as logged out, and both token and
		// secret must be non-empty to reuse the session.
		String tkn = _preferences.getString("token", "");
		String sec = _preferences.getString("secret", "");
		
		if(tkn.length() > 0 && sec.length() > 0) {
			_resultIntent.putExtra("isLoggedIn", true);
			
			// If you only wanted this twitter share activity to allow a user to log in or out, then we can exit now.
			if(_isLoginOnly) {
				setResult(RESULT_OK, _resultIntent);
				finish();
				return;
			}
			
			// This only builds the client from the stored token; no network call is made until the
			// screen name or a post is requested.
			_twitter = new TwitterFactory().getInstance();
			_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
			_twitter.setOAuthAccessToken(new AccessToken(tkn, sec));
		}
		else {
			_resultIntent.putExtra("isLoggedIn", false);
		}
		
		_webView = findViewById(R.id.twitterWebLayout);
		_webView.setVisibility(View.INVISIBLE);
		_authWeb = findViewById(R.id.twitterWeb);
		_webProgress = findViewById(R.id.tweetProgress);
		_msgBody = findViewById(R.id.messageBody);
		_postingAs = findViewById(R.id.userTwit);
		// A supplied message takes precedence over the reply prefix, and the cursor is placed at
		// the end of the prefilled text.
		if(!TextUtils.isEmpty(_message = intent.getStringExtra("message"))) {
			_msgBody.setText(_message);
			_msgBody.setSelection(_message.length());
		}
		else if(!TextUtils.isEmpty(_inReplyToScreenName)) {
			_msgBody.setText("@" + _inReplyToScreenName + " ");
			// The prefix is the name plus two characters: for "bob" the text "@bob " has length 5,
			// so selection 5 puts the cursor after the space.
			_msgBody.setSelection(2 + _inReplyToScreenName.length());
		}
		
		_authWeb.getSettings().setJavaScriptEnabled(true);
		_authWeb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.toLowerCase().startsWith("market://")) {
					return false;
				}
				else {
					view.loadUrl(url);
					return true;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				_webProgress.setVisibility(View.VISIBLE);
				Log.i("webview url", url);
				// The callback URL marks the end of the login flow, so loading stops here and the
				// URL is parsed for the verifier instead.
				if(url.startsWith(_callbackUrl)) {
					view.stopLoading();
					readyToTweet(url);
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				_webProgress.setVisibility(View.INVISIBLE);
			}
		});

		// _twitter is non-null at this point only if a saved token was restored above.
		if(_twitter != null) {
			_webView.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		}
		else {
			doOauth();
		}
	}
	
	private void doOauth() {
		// A fresh client is created on every call, so the old token is dropped after a user
		// switch; the request token obtained below stays inside this instance.
		_twitter = new TwitterFactory().getInstance();
		_twitter.setOAuthConsumer(_consumerKey, _consumerSecret);
		
		_webView.setVisibility(View.VISIBLE);
		_webProgress.setVisibility(View.VISIBLE);
		
		AsyncTask<Void, Void, RequestToken> auth = new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(final Void... unused) {
				try {
					// This is a network call and so runs in the background; a failure yields null,
					// which closes the activity with RESULT_CANCELED.
					return _twitter.getOAuthRequestToken(_callbackUrl);
				}
				catch(final TwitterException e) {
					Log.e(TAG, "Exception while starting authentication: " + e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(final RequestToken reqToken) {
				_webProgress.setVisibility(View.INVISIBLE);
				if(reqToken == null) {
					Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED, _resultIntent);
					finish();
					return;
				}
				// Once the user approves, Twitter redirects to the callback URL, which
				// onPageStarted detects.
				_authWeb.loadUrl(reqToken.getAuthenticationURL());
				_authWeb.requestFocus(View.FOCUS_DOWN);
			}
		};

		auth.execute();
	}

	@Override
	public void onClick(final View v) {
		int vId = v.getId();
		if(vId == R.id.twitterDone || vId == R.id.butCancel) {
			setResult(RESULT_CANCELED, _resultIntent);
			finish();
		}
		else if(vId == R.id.butPost) {
			// Text over 140 characters only shows a dialog and returns, so nothing is posted.
			if(_msgBody.getText().length() > 140) {
				AlertDialog ad = new AlertDialog.Builder(this).
						setMessage(R.string.share_twitter_too_long).
						setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dlg, final int which) {
								dlg.dismiss();
							}
						}).create();
				ad.show();
				return;
			}
			_webProgress.setVisibility(View.VISIBLE);
			AsyncTask<Void, Void, Boolean> a = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(final Void... unused) {
					try {
						StatusUpdate update = new StatusUpdate(_msgBody.getText().toString()).possiblySensitive(_isPossiblySensitive);
						if(_mediaFile != null) {
							update.setMedia(_mediaFile);
						}
						if(_inReplyToStatusId != 0) {
							update.setInReplyToStatusId(_inReplyToStatusId);
						}
						_twitter.updateStatus(update);
					}
					catch(final TwitterException e) {
						Log.e(TAG, "Twitter Exception while posting: " + e.getMessage());
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(final Boolean success) {
					_webProgress.setVisibility(View.INVISIBLE);
					// On failure the activity stays open so the user can press post again.
					if(!success) {
						Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_sent, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK, _resultIntent);
						finish();
					}
				}
			};
			a.execute();
		}
		else if(vId == R.id.switchUser) {
			// Clears every stored key, including token and secret, then restarts the OAuth flow
			// with a new client.
			new SharedPreferencesEditorWrapper(_preferences.edit()).clear().apply();
			_resultIntent.putExtra("isLoggedIn", false);
			doOauth();
		}
	}
	
	private void readyToTweet(String url) {
		Uri uri = Uri.parse(url);
		// Checks the callback prefix again, so this method only proceeds for a URL under
		// _callbackUrl.
		if(uri == null || !uri.toString().startsWith(_callbackUrl)) {
			onCancelled();
			return;
		}
		
		String oauthVerifier = uri.getQueryParameter("oauth_verifier");
		
		// A callback that has no oauth_verifier parameter is treated like a cancel.
		if(oauthVerifier == null) {
			onCancelled();
			return;
		}

		// ...go get real access token
		_webProgress.setVisibility(View.VISIBLE);
		new AsyncTask<String, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(final String... id) {
				AccessToken at = null;
				try {
					// This must be the same _twitter instance that obtained the request token in
					// doOauth, because that token is held inside it.
					at = _twitter.getOAuthAccessToken(id[0]);
				} catch(final TwitterException e) {
					Log.e(TAG, "Exception while getting access token: " + e.getMessage());
				}
				return at;
			}

			@Override
			protected void onPostExecute(final AccessToken accessToken) {
				_webProgress.setVisibility(View.INVISIBLE);
				if(accessToken == null) {
					Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED, _resultIntent);
					finish();
				}
				else {
					readyToPost(accessToken);
				}
			}
		}.execute(oauthVerifier);
	}
	
	/**
	 * A private method of the activity, not AsyncTask's callback; it closes with RESULT_CANCELED.
	 */
	private void onCancelled() {
		_webProgress.setVisibility(View.INVISIBLE);		
		setResult(RESULT_CANCELED, _resultIntent);
		finish();
	}
	
	private void readyToPost(final AccessToken accessToken) {
		// Saves under the same "token" and "secret" keys that onCreate reads, so a later launch
		// skips the login.
		SharedPreferencesEditorWrapper pe = new SharedPreferencesEditorWrapper(_preferences.edit());
		pe.putString("token", accessToken.getToken());
		pe.putString("secret", accessToken.getTokenSecret());
		pe.apply();
		_resultIntent.putExtra("isLoggedIn", true);
		
		// In login-only mode the flow ends here; otherwise the web layout is hidden to reveal the
		// compose view.
		if(_isLoginOnly) {
			setResult(RESULT_OK, _resultIntent);
			finish();
		}
		else {
			_webView.setVisibility(View.INVISIBLE);
			setPostingAsInfo();
		}
	}
	
	private void setPostingAsInfo() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(final Void... unused) {
				String sn = null;
				try {
					// A network call; any exception leaves sn null, which hides the "posting as"
					// label rather than failing the screen.
					sn = _twitter.getScreenName();
				}
				catch(final Exception e) {
					Log.e(TAG, "Exception while getting screen name: " + e.getMessage());
				}
				return sn;
			}

			@Override
			protected void onPostExecute(final String user) {
				if(user == null) {
					_postingAs.setVisibility(View.INVISIBLE);
				}
				else {
					_postingAs.setText(getString(R.string.share_twitter_posting_as) + " " + user);
				}
			}
		}.execute();
	}
}
