/*
 * Shows one image full size: content and file URIs are decoded in the background by a loader,
 * while any other URI goes to a NetworkImageView through the activity's Volley image loader. For
 * local images a layout listener records the view's size and restarts the loader whenever that
 * size changes, so each decode is scaled to the current bounds. onActivityCreated starts the first
 * load, which yields null while the size is still zero. onLoadFinished shows the drawable, or,
 * after a failed decode at a real size, closes the container activity or hides the progress view,
 * then shows a toast.
 */
package com.quavaren.wallaby;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.volley.VolleyProvider;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Drawable> {
	private Uri _uri;
	private int _width = 0;
	private int _height = 0;
	private ImageView _imageView;
	private View _progress;

	/**
	 * Stores the URI under the argument key that onCreateView reads, and builds an intent for the
	 * fullscreen container activity, which creates this fragment by class name.
	 */
	public static Intent createFullscreenIntent(final Context context, final Uri imageUri) {
		final Bundle arguments = new Bundle(1);
		arguments.putParcelable("com.quavaren.wallaby.imageUri", imageUri);

		return FullscreenFragmentContainerActivity.createIntent(context, ImageViewerFragment.class.getName(), arguments);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_image_viewer, container, false);

		final NetworkImageView networkImageView = v.findViewById(R.id.imageViewerImage);
		// The URI argument is required; without it the fragment fails at view creation.
		final Uri uri = getArguments().getParcelable("com.quavaren.wallaby.imageUri");
		if (uri == null) {
			throw new RuntimeException("Missing data");
		}

		// Only these two schemes take the local decode path and set _uri and _imageView; every
		// other scheme is treated as a network URL.
		if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
			_uri = uri;
			_imageView = v.findViewById(R.id.imageViewerLocalImage);
			_progress = v.findViewById(R.id.imageViewerProgress);
			// The listener runs on every layout pass, so the size comparison keeps the loader from
			// restarting needlessly; a change such as 1080x1920 to 1920x1080 on rotation starts a
			// new decode at the new bounds.
			_imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					if (_imageView.getWidth() != _width || _imageView.getHeight() != _height) {
						_width = _imageView.getWidth();
						_height = _imageView.getHeight();
						getLoaderManager().restartLoader(0, null, ImageViewerFragment.this);
					}
				}
			});
		} else {
			// The hosting activity must implement VolleyProvider, or this cast throws.
			networkImageView.setImageUrl(uri.toString(), ((VolleyProvider) getActivity()).getImageLoader());
		}
		return v;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Skipped for network images, since only the local path sets these fields; initLoader
		// reuses a loader that already exists.
		if (_uri != null && _imageView != null) {
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader<Drawable> onCreateLoader(final int id, final Bundle args) {
		// The loader captures the size at creation, which is why the layout listener uses
		// restartLoader to pass a new size.
		return new DrawableLoader(getActivity(), _uri, _width, _height);
	}

	@Override
	public void onLoadFinished(final Loader<Drawable> loader, final Drawable drawable) {
		if (drawable != null) {
			_imageView.setImageDrawable(drawable);
		} else if (_width != 0 && _height != 0) {
			// When the fragment is hosted in the container, the whole activity is closed instead
			// of leaving an empty screen.
			if (getArguments().getBoolean("com.quavaren.wallaby.fragmentInContainer", false)) {
				getActivity().finish();
			} else {
				_progress.setVisibility(View.INVISIBLE);
			}

			Toast.makeText(getActivity(), R.string.image_viewer_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(final Loader<Drawable> loader) {
	}

	private static class DrawableLoader extends CompleteAsyncTaskLoader<Drawable> {
		private static final String TAG = ImageViewerFragment.class.getSimpleName() + "$" + DrawableLoader.class.getSimpleName();
		private static final String[] ORIENTATION_PROJECTION = {ImageColumns.ORIENTATION};
		private final Uri _uri;
		private final int _maxWidth;
		private final int _maxHeight;

		public DrawableLoader(final Context context, final Uri uri, final int maxWidth, final int maxHeight) {
			super(context);
			_uri = uri;
			_maxWidth = maxWidth;
			_maxHeight = maxHeight;
		}

		@Override
		public Drawable loadInBackground() {
			if (_maxWidth == 0 || _maxHeight == 0) {
				// Not finished loading layout
				return null;
			}

			try {
				int rotation = getRotation();

				final Bitmap bitmap;
				// Images stored sideways are decoded against swapped bounds so they fit once
				// rotated; for a 1080x1920 view and rotation 90, the bounds become 1920x1080.
				if (rotation == 90 || rotation == 270) {
					bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxHeight, _maxWidth);
				} else {
					bitmap = decodeSampledBitmapFromFile(getContext().getContentResolver(), _uri, _maxWidth, _maxHeight);
				}

				if (bitmap != null) {
					if (rotation != 0) {
						final Matrix matrix = new Matrix();
						matrix.postRotate(rotation);
						// createBitmap with the matrix returns a rotated copy, with filtering
						// enabled.
						return new BitmapDrawable(getContext().getResources(), Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
					} else {
						return new BitmapDrawable(getContext().getResources(), bitmap);
					}
				}
			} catch (IOException e) {
				// Decode failures are only logged; the null result makes onLoadFinished report the
				// error.
				Log.e(TAG, "IOException loading image: " + e.getMessage(), e);
			}

			return null;
		}

		/**
		 * File URIs are read through EXIF, and other URIs through the media store's orientation
		 * column; flipped or unknown EXIF orientations, failures and empty queries all give 0.
		 */
		private int getRotation() {
			int rotation = 0;
			if ("file".equals(_uri.getScheme())) {
				try {
					ExifInterface exif = new ExifInterface(_uri.getPath());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						rotation = 90;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
						rotation = 180;
					} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
						rotation = 270;
					}
				} catch (IOException e) {
					Log.e(TAG, "IOException reading EXIF data for image: " + e.getMessage(), e);
				}
			} else {
				final Cursor orientationCursor = getContext().getContentResolver().query(_uri, ORIENTATION_PROJECTION, null, null, null);
				if (orientationCursor != null) {
					rotation = orientationCursor.moveToFirst() ? orientationCursor.getInt(0) : 0;
					orientationCursor.close();
				}
			}
			return rotation;
		}

		/**
		 * Decodes twice: first only the bounds, to choose a sample size, then the pixels. The
		 * stream is reopened because the first decode consumes it.
		 */
		private static Bitmap decodeSampledBitmapFromFile(final ContentResolver contentResolver, final Uri uri,
														  final int reqWidth, final int reqHeight) throws IOException {
			// First decode with inJustDecodeBounds=true to check dimensions
			InputStream inputStream = null;
			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				inputStream = contentResolver.openInputStream(uri);
				BitmapFactory.decodeStream(inputStream, null, options);

				// Calculate inSampleSize
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = contentResolver.openInputStream(uri);
				return BitmapFactory.decodeStream(inputStream, null, options);
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}

		/**
		 * Returns the smallest power of two that brings half the longer side to at most the larger
		 * requested side. For a 4000x3000 image and a 1080x1920 request: both caps give 1024, half
		 * the longer side is 2000, 2000 > 1024 gives 2, and 1000 stops the loop, so the image
		 * decodes at 2000x1500.
		 */
		private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// Cap the requested size at 1024
			reqHeight = Math.min(reqHeight, 1024);
			reqWidth = Math.min(reqWidth, 1024);

			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				// Double inSampleSize while half the longer side stays larger than both requested
				// dimensions.
				while ((Math.max(halfHeight, halfWidth) / inSampleSize) > reqHeight
						&& (Math.max(halfHeight, halfWidth) / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}

			return inSampleSize;
		}
	}
}
