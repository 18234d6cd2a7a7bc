/*
 * Hosts one fragment, created by class name, as the activity's whole content. It also gives that
 * fragment an image loader. createIntent packs the class name and arguments, and onCreate rebuilds
 * the fragment from them only on first creation.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;

/**
 * Shows one fragment, named by its class, full screen. The fragment's arguments are marked with
 * "com.quavaren.wallaby.fragmentInContainer" so it knows it is alone in this activity.
 */
public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {
	/**
	 * Created on first request and reused for the life of the activity.
	 */
	private ImageLoader _imageLoader;

	public static Intent createIntent(Context context, String fragmentClassName, Bundle args) {
		return new Intent(context, FullscreenFragmentContainerActivity.class)
				.putExtra("com.quavaren.wallaby.fragmentClassName", fragmentClassName)
				.putExtra("com.quavaren.wallaby.fragmentArguments", args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, and adding it again
		// would stack a duplicate.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getBundleExtra("com.quavaren.wallaby.fragmentArguments");
			// The arguments are copied so the intent's own bundle is not changed. A missing bundle
			// becomes an empty one with room for the flag.
			args = args == null ? new Bundle(1) : new Bundle(args);
			args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
			// Instantiating by class name through the fragment factory needs a public no-argument
			// constructor on that class.
			Fragment fragment = getSupportFragmentManager().getFragmentFactory()
					.instantiate(getClassLoader(), getIntent().getStringExtra("com.quavaren.wallaby.fragmentClassName"));
			fragment.setArguments(args);
			// The fragment fills android.R.id.content, so no layout is inflated.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public ImageLoader getImageLoader() {
		if (_imageLoader == null) {
			// The request queue is new to this activity, but the image cache is shared.
			_imageLoader = new ImageLoader(QuavaRenVolley.newRequestQueue(this), QuavaRenVolley.getSharedImageCache());
		}
		return _imageLoader;
	}
}
