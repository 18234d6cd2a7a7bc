/*
 * Tests the image viewer as FullscreenFragmentContainerActivity shows it, built from
 * ImageViewerFragment.createFullscreenIntent. Native graphics mode makes Bitmap encode, decode and
 * getPixel work on real pixels. Each test makes an image in memory and offers it as a temporary
 * file, through a registered content provider or from a FeedServer. The test then waits for the
 * ImageView's drawable, because it is set after asynchronous loading. The tests cover EXIF and
 * orientation-column rotation, sampling to the view size, loading through a NetworkImageView, and
 * the toast and finish for undecodable data.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.stubs.FeedServer;
import com.quavaren.testing.Waiting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Without NATIVE mode, compress, decode and getPixel would not produce real images, and the size
 * and colour assertions could not hold.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerFragmentTest {
	/**
	 * Each test gets a fresh folder, and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/** A red image whose left quarter is blue. */
	private static byte[] image(Bitmap.CompressFormat format, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		Canvas canvas = new Canvas(bitmap);
		// The clip limits the next drawColor to the left quarter: for a 200 x 100 image, columns 0
		// to 49 turn blue and the rest stay red.
		canvas.clipRect(0, 0, width / 4, height);
		canvas.drawColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 affects only JPEG; PNG is lossless and ignores it, so PNG images keep exact
		// colours for pixel checks.
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	private File file(byte[] data) throws IOException {
		File file = _folder.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	private static FullscreenFragmentContainerActivity show(Uri uri) {
		return Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
				ImageViewerFragment.createFullscreenIntent(RuntimeEnvironment.getApplication(), uri)).setup().get();
	}

	private static Drawable shown(FullscreenFragmentContainerActivity activity, int id) {
		ImageView image = activity.findViewById(id);
		// The lambda polls until the view gets a drawable, and fails after about 10 seconds.
		Waiting.until(() -> image.getDrawable() != null);
		return image.getDrawable();
	}

	@Test
	public void fileImageIsTurnedUprightAndSampledToTheView() throws Exception {
		// The image is a 3000 x 1000 JPEG; the rotate-90 EXIF tag makes it 1000 x 3000 once
		// upright.
		File photo = file(image(Bitmap.CompressFormat.JPEG, 3000, 1000));
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		FullscreenFragmentContainerActivity activity = show(Uri.fromFile(photo));
		Drawable drawable = shown(activity, R.id.imageViewerLocalImage);
		// Rotated to stand upright, and decoded until half its long side fits the view
		ImageView view = activity.findViewById(R.id.imageViewerLocalImage);
		// The view measures 320 wide by 470 high, which sets the sample sizes checked next.
		assertEquals(Arrays.asList(470, 320), Arrays.asList(view.getHeight(), view.getWidth()));
		// Upright 1000 x 3000: at sample 2 the long side is 1500 and half of it, 750, exceeds 470;
		// at sample 4 it is 750, half 375 fits, giving 250 x 750.
		assertEquals(250, drawable.getIntrinsicWidth());
		assertEquals(750, drawable.getIntrinsicHeight());

		// A panorama is sampled by its width
		drawable = shown(show(Uri.fromFile(file(image(Bitmap.CompressFormat.PNG, 4000, 200)))), R.id.imageViewerLocalImage);
		// 4000 x 200 against the 320 width: sample 4 gives 1000, half 500 > 320; sample 8 gives
		// 500, half 250 fits.
		assertEquals(500, drawable.getIntrinsicWidth());
	}

	/** A content provider of the device's photos: the image and its orientation column. */
	public static class PhotoProvider extends ContentProvider {
		/**
		 * Static so the test can set the file before Robolectric creates the provider instance; it
		 * must be assigned before the provider is set up.
		 */
		static File __photo;

		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query, whatever its uri or selection, returns one row holding 180, so the
			// projection must have exactly one column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {180});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every uri opens the same file, read-only.
			return ParcelFileDescriptor.open(__photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contentImageUsesItsOrientationColumn() throws Exception {
		PhotoProvider.__photo = file(image(Bitmap.CompressFormat.PNG, 200, 100));
		// The authority matches the content uri below, so the viewer's query and openFile reach
		// this provider.
		Robolectric.setupContentProvider(PhotoProvider.class, "photos.test");
		Drawable drawable = shown(show(Uri.parse("content://photos.test/1")), R.id.imageViewerLocalImage);
		// A 180-degree turn keeps the 200 x 100 dimensions, unlike the 90-degree case.
		assertEquals(200, drawable.getIntrinsicWidth());
		assertEquals(100, drawable.getIntrinsicHeight());
		// Turned half round: the blue quarter is now on the right
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		// The blue columns 0 to 49 map to 150 to 199 after a half turn, so x 10 reads red and x
		// 190 reads blue.
		assertEquals(Color.RED, bitmap.getPixel(10, 50));
		assertEquals(Color.BLUE, bitmap.getPixel(190, 50));
	}

	@Test
	public void networkImageComesThroughTheActivitysImageLoader() throws Exception {
		// try-with-resources closes the server when the block exits, even if an assertion fails.
		try (FeedServer server = new FeedServer().proxyHttp()) {
			server.put("images.wallaby.test", "/cover.png", "image/png", image(Bitmap.CompressFormat.PNG, 64, 64));
			FullscreenFragmentContainerActivity activity = show(Uri.parse("http://images.wallaby.test/cover.png"));
			assertNotNull(shown(activity, R.id.imageViewerImage));
			// The server records each request as host plus path, which proves the image came over
			// the network.
			assertTrue(server.requests.contains("images.wallaby.test/cover.png"));
			assertTrue(activity.findViewById(R.id.imageViewerImage) instanceof NetworkImageView);
		}
	}

	@Test
	public void brokenImageShowsTheErrorAndClosesTheScreen() throws Exception {
		File broken = file("not an image".getBytes());
		FullscreenFragmentContainerActivity activity = show(Uri.fromFile(broken));
		// The activity finishes itself on a decode error; the toast is checked only once that has
		// happened.
		Waiting.until(activity::isFinishing);
		assertEquals(activity.getString(R.string.image_viewer_error), ShadowToast.getTextOfLatestToast());
	}
}
