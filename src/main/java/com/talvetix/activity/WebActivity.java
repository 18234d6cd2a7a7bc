/*
 * Shows a page in a WebView configured from intent extras. These give the link (or else the intent
 * data), title, exit animation, zoom, title-bar hiding, extra buttons and a web-settings bundle
 * built with WebSettingsBundleBuilder. The WebViewClient updates the back, forward and stop
 * buttons. It closes the screen with a result when a finished page matches _finishOnMatch, and it
 * intercepts capture URLs, mailto, tel, video and audio links before they load. MyWebChromeClient
 * shows fullscreen custom views and shares _customView with onPause and onBackPressed, which hide
 * that view first. Ordinary exits go through closeWebView, which _isClosing guards so the result
 * is set and finish runs once.
 */
package com.talvetix.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.talvetix.webactivity.R;

import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class WebActivity extends Activity implements View.OnClickListener {
	private static final String TAG = WebActivity.class.getSimpleName();
	private static final String TAG_WEBCHROMECLIENT = TAG + "_WebChromeClient";

	private WebView mainWeb;
	private ProgressBar prgBar;
	private ImageButton backBt, forwardBt, stopBt;

    /**
     * Animation resource ID from the "anim" extra; 0 means no exit animation is overridden.
     */
    private int exitAnimation = 0;
	/**
	 * Set by the first closeWebView call so later calls do nothing.
	 */
	private boolean _isClosing = false;

	private ViewGroup _customViewContainer;
	private MyWebChromeClient _chromeClient;
	/**
	 * Non-null exactly while a fullscreen custom view is shown; back and pause use it to hide that
	 * view first.
	 */
	private View _customView;
	private WebChromeClient.CustomViewCallback _customViewCallback;

	private String originalTitle;
	private String originalLink;
	/**
	 * URL prefix that ends the activity once a page starting with it has finished loading.
	 */
	private String _finishOnMatch;
	/**
	 * URL prefix intercepted before loading; the URL is then returned to the caller under
	 * _returnValueKey.
	 */
	private String _captureUrl;
	private String _returnValueKey;

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which is why both requests come
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		Intent gotIntent = getIntent();
		originalLink = gotIntent.getStringExtra("link");

		if (originalLink == null) {	originalLink = gotIntent.getDataString(); }
		
		originalTitle = gotIntent.getStringExtra("title");
        exitAnimation = gotIntent.getIntExtra("anim", 0);
		_finishOnMatch = gotIntent.getStringExtra("finishOnMatch");
		_captureUrl = gotIntent.getStringExtra("captureUrl");
		_returnValueKey = gotIntent.getStringExtra("returnValueKey");

		boolean hideTitle = gotIntent.getBooleanExtra("hideTitle", false);
		boolean zoomOut = gotIntent.getBooleanExtra("zoomout",false);

		if (originalTitle != null) { setTitle(originalTitle); }
		
		if (hideTitle) { requestWindowFeature(Window.FEATURE_NO_TITLE); }
		
		setContentView(R.layout.activity_browser);

		setProgressBarVisibility(true);

		// The up arrow is only shown when the title bar is, and onOptionsItemSelected treats it as
		// back.
		if (!hideTitle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		//-- Wire-up the base web elements
		// web window
		mainWeb = findViewById(R.id.browserWeb);
		prgBar = findViewById(R.id.prgWeb);
		prgBar.setVisibility(View.INVISIBLE);
		// init set some buttons
		backBt = findViewById(R.id.butBrowserLeft);

		forwardBt = findViewById(R.id.butBrowserRight);
		stopBt = findViewById(R.id.butBrowserStop);

		//-- Optional extra buttons: each key maps to a view ID; the key is
		//  stored as the button's tag and loaded as a URL when clicked.
		Bundle btnBundle = gotIntent.getBundleExtra("buttons");
		if (btnBundle != null) {
			Set<String> btnKeys = btnBundle.keySet();
			for (String key : btnKeys) {
				View button = findViewById(btnBundle.getInt(key));
				if (button != null) {
					button.setVisibility(View.VISIBLE);
					button.setTag(key);
					button.setOnClickListener(this);
				}
			}
		}

		_customViewContainer = findViewById(R.id.customViewContainer);
		
		WebSettings settings = mainWeb.getSettings();
		// These defaults apply first, so a "websettings" bundle can override built-in zoom.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		if (gotIntent.hasExtra("websettings")) {
			applyWebSettingsBundle(settings, gotIntent.getBundleExtra("websettings"));
		}

		// Set web client, so that we stay inside the webview
		_chromeClient = new MyWebChromeClient();
		mainWeb.setWebChromeClient(_chromeClient);
		
		mainWeb.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				Log.d(TAG, "onPageStarted");
				prgBar.setVisibility(View.VISIBLE);
				stopBt.setSelected(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished");

				prgBar.setVisibility(View.INVISIBLE);

				// set the browsing buttons "enabled" or "disabled"
				if (mainWeb.canGoBack()) { backBt.setSelected(true); } else { backBt.setSelected(false); }
				if (mainWeb.canGoForward()) {  forwardBt.setSelected(true); } else {	forwardBt.setSelected(false); }
				stopBt.setSelected(false);

				if (_finishOnMatch != null && url.startsWith(_finishOnMatch)) {
					closeWebView(75, url);	// send a result code & URL back to the calling activity
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(TAG, errorCode + ": " + description);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.e(TAG, host + " " + realm);
				// No credentials are asked for, so the request is cancelled rather than left waiting
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A captured URL is never loaded. It is returned with RESULT_OK and finish is
				// called directly, so no exit animation is applied and _isClosing is not set.
				if (_captureUrl != null && url.startsWith(_captureUrl)) {
					Intent returnValue = new Intent();
					returnValue.putExtra(_returnValueKey, url);
					setResult(Activity.RESULT_OK, returnValue);
					finish();
					return true;
				} else if (MailTo.isMailTo(url)) {
					MailTo mailTo = MailTo.parse(url);
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The recipient and CC are added only when present; body and subject are
					// passed as parsed.
					if (mailTo.getTo() != null) {
						intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
					}
					intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
					intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
					if (mailTo.getCc() != null) {
						intent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
					}
					intent.setType("message/rfc822");
					// The mail intent starts only if an app resolves it, but true is returned
					// either way so the WebView never tries to load the mailto URL.
					if(intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					if(intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
					return true;
				} else {
					MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
					String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
					String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
					if (mimeType != null) {
						if (mimeType.startsWith("video/")) {
							Intent intent = new Intent(WebActivity.this, VideoPlayerActivity.class);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							return true;
						} else if (mimeType.startsWith("audio/")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e(TAG, "ActivityNotFoundException while trying to load "
										+ url + " (" + mimeType + ")");
							}
							return true;
						}
					}
				}
				// Everything else, including URLs with no known extension, gets the WebView's
				// default handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// Use this option to make the webview ZOOMED out to start
		// works ~ half / 50%
		if (zoomOut) { mainWeb.setInitialScale(50); }
		
		// Load the web page
		loadURL(originalLink);
	}

	/**
	 * The "http" check ignores case and also covers https; anything else is treated as HTML
	 * markup, e.g. "<h1>Hi</h1>", rendered with no base URL.
	 */
	public void loadURL(String url) {
		if (url.toLowerCase(Locale.US).startsWith("http")) {
			mainWeb.loadUrl(url);
		} else {
			mainWeb.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// WebView.onResume and onPause exist only from API 11, hence the version checks here
			// and in onPause.
			mainWeb.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Fullscreen video is closed before pausing, which also restores the window flags and
		// action bar.
		if (_customView != null) {
			_chromeClient.onHideCustomView();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mainWeb.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// Destroying the WebView is delayed by the zoom-controls timeout. The timer thread then
		// posts the destroy to the UI thread, where WebView calls must run.
		long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The one task is done, so the timer's thread ends
				timer.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainWeb.destroy();
						mainWeb = null;
					}
				});
			}
		}, zoomControlsTimeout);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home item behaves like the back key.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With fullscreen video showing, the first back only leaves it; a later one closes the
		// activity.
		if (_customView != null) {
			_chromeClient.onHideCustomView();
		} else {
			closeWebView();
		}
	}

	@Override
	public void onClick(View v) {
		int switchId = v.getId();
		if (switchId == R.id.butBrowserX) {
			closeWebView();
		} else if (switchId == R.id.butBrowserLeft) {
			if (mainWeb.canGoBack()) { mainWeb.goBack(); }	
		} else if (switchId == R.id.butBrowserRight) {
			if (mainWeb.canGoForward()) { mainWeb.goForward(); }
		} else if (switchId == R.id.butBrowserStop) {
			mainWeb.stopLoading();	
		} else {
			// for all other buttons, try to get a tag/URL string and load that URL
			try {
				// Tags are the bundle keys set in onCreate; views with a non-String tag are
				// ignored through the catch, and empty strings are skipped.
				String url = (String)v.getTag();
				if (url != null && url.length() > 0) { loadURL(url); }
			} catch (ClassCastException e) {
				// do nothing here
			}
		}
	}

	/**
	 * Plain close: RESULT_OK with no data.
	 */
	private void closeWebView() {
		closeWebView(Activity.RESULT_OK, null);
	}

	/**
	 * When finishOnMatch is given, it is returned under the "finishOnMatch" extra. The exit
	 * animation runs after finish with no enter animation.
	 */
	private void closeWebView(int resultCode, String finishOnMatch) {
		if (! _isClosing) {
			if (finishOnMatch != null) {
				Intent intent = new Intent();
				intent.putExtra("finishOnMatch", finishOnMatch);
				setResult(resultCode, intent);
			} else {
				setResult(resultCode);
			}
			_isClosing = true;
			finish();
			if (exitAnimation != 0) { overridePendingTransition(0, exitAnimation); }
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static String normalizeMimeType(String contentType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return Intent.normalizeMimeType(contentType);
		}
		if (contentType == null) {
			return null;
		}
		contentType = contentType.trim().toLowerCase(Locale.US);
		int semicolonIndex = contentType.indexOf(';');
		if (semicolonIndex != -1) {
			contentType = contentType.substring(0, semicolonIndex);
		}
		return contentType;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void applyWebSettingsBundle(WebSettings settings, Bundle bundle) {

		if (bundle.containsKey("builtInZoomControls")) {
			settings.setBuiltInZoomControls(bundle.getBoolean("builtInZoomControls"));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (bundle.containsKey("displayZoomControls")) {
				settings.setDisplayZoomControls(bundle.getBoolean("displayZoomControls"));
			}
		}

		if (bundle.containsKey("loadWithOverviewMode")) {
			settings.setLoadWithOverviewMode(bundle.getBoolean("loadWithOverviewMode"));
		}

		if (bundle.containsKey("useWideViewPort")) {
			settings.setUseWideViewPort(bundle.getBoolean("useWideViewPort"));
		}

		if (bundle.containsKey("layoutAlgorithm")) {
			WebSettings.LayoutAlgorithm layoutAlgorithm = null;
			try {
				layoutAlgorithm = WebSettings.LayoutAlgorithm.valueOf(bundle.getString("layoutAlgorithm"));
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Unknown layout algorithm specified in web settings bundle: " + bundle.getString("layoutAlgorithm"));
			}
			if (layoutAlgorithm != null) {
				settings.setLayoutAlgorithm(layoutAlgorithm);
			}
		}
	}

	/**
	 * Builds the bundle read by applyWebSettingsBundle, using the same keys. The layout algorithm
	 * is stored by enum name so valueOf can restore it. build returns the builder's own bundle, so
	 * later setter calls still change it.
	 */
	public static class WebSettingsBundleBuilder {
		private final Bundle _bundle = new Bundle(5);

		public WebSettingsBundleBuilder setBuiltInZoomControls(boolean enabled) {
			_bundle.putBoolean("builtInZoomControls", enabled);
			return this;
		}

		public WebSettingsBundleBuilder setDisplayZoomControls(boolean enabled) {
			_bundle.putBoolean("displayZoomControls", enabled);
			return this;
		}

		public WebSettingsBundleBuilder setLoadWithOverviewMode(boolean overviewMode) {
			_bundle.putBoolean("loadWithOverviewMode", overviewMode);
			return this;
		}

		public WebSettingsBundleBuilder setUseWideViewPort(boolean use) {
			_bundle.putBoolean("useWideViewPort", use);
			return this;
		}

		public WebSettingsBundleBuilder setLayoutAlgorithm(WebSettings.LayoutAlgorithm layoutAlgorithm) {
			_bundle.putString("layoutAlgorithm", layoutAlgorithm.name());
			return this;
		}

		public Bundle build() {
			return _bundle;
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		/**
		 * Window state recorded in onShowCustomView so onHideCustomView undoes only the changes it
		 * made.
		 */
		private boolean _wasFullScreen = false;
		private boolean _wasShowingActionBar = false;

		private View _videoProgressView;

		@Override
		public Bitmap getDefaultVideoPoster() {
			Log.d(TAG_WEBCHROMECLIENT, "getDefaultVideoPoster");
			// The poster is decoded once and cached in the field below for later calls.
			if (_defaultVideoPoster == null) {
				_defaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.browser_video_poster);
			}
			return _defaultVideoPoster;
		}
		private Bitmap _defaultVideoPoster;

		@Override
		@SuppressLint("InflateParams")
		public View getVideoLoadingProgressView() {
			Log.d(TAG_WEBCHROMECLIENT, "getVideoLoadingProgressView");
			// Inflated on first request and reused afterwards.
			if (_videoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(WebActivity.this);
				_videoProgressView = inflater.inflate(R.layout.browser_video_progress, null);
			}
			return _videoProgressView;
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.d(TAG_WEBCHROMECLIENT, "onShowCustomView");
			if (_customView != null) {
				// Only one custom view supported per page load; don't permit new custom views before current one hidden.
				callback.onCustomViewHidden();
				return;
			}

			// Add the custom view to its container.
			_customViewContainer.addView(view);
			_customView = view;
			_customViewCallback = callback;

			// Make the container visible, which will display it.
			_customViewContainer.setVisibility(View.VISIBLE);
			
			Window window = getWindow();
			WindowManager.LayoutParams attrs = window.getAttributes();
			// If the window was already fullscreen, onHideCustomView leaves the flag alone.
			_wasFullScreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			if (!_wasFullScreen) {
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					// Set whenever an action bar was found and hidden, so it is shown again on
					// hide.
					_wasShowingActionBar = true;
					actionBar.hide();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onHideCustomView() {
			Log.d(TAG_WEBCHROMECLIENT, "onHideCustomView");
			if (_customView == null) {
				// Couldn't find a custom view to hide; do nothing.
				return;
			}

			// Hide the custom view.
			_customView.setVisibility(View.GONE);

			// Remove the custom view from its container.
			_customViewContainer.removeView(_customView);
			_customView = null;
			_customViewContainer.setVisibility(View.GONE);

			// Notify the listener that the custom view has been hidden.
			_customViewCallback.onCustomViewHidden();
			_customViewCallback = null;

			// The fullscreen flag is cleared only if onShowCustomView added it.
			if (! _wasFullScreen) {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			if (_wasShowingActionBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().show();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d(TAG_WEBCHROMECLIENT, "onProgressChanged: " + newProgress);
			// WebView progress runs 0–100 while window progress runs 0–10000, so 45 becomes 4500.
			WebActivity.this.setProgress(newProgress * 100);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d(TAG_WEBCHROMECLIENT, "onConsoleMessage: " + consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}
	}
}
