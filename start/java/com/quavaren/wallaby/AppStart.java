/*
 * Launches MainActivity and walks its screens: the welcome, then "Remind me later", then each row
 * of the feature list. After each launch or tap the main looper is idled so posted work runs
 * before the screen is read. Each screen's visible texts are printed from a chosen container, and
 * the whole window is saved as a 480 by 800 PNG.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start, run by the README's start command (not a test): launches MainActivity under
 * Robolectric as the launcher does, prints what the screen shows (the registration welcome, then
 * the features), opens each feature and prints it too, and saves screenshots to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static void print(String heading, View root) {
		System.out.println("screen: " + heading);
		printTexts(root, "  ");
	}

	private static void printTexts(View view, String indent) {
		// A view that is not visible is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped; the indent does not grow with depth, so the output is a flat
		// list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void screenshot(MainActivity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Drawing needs a measured and laid-out tree; EXACTLY specs force it to the bitmap's 480
		// by 800.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name + ".png");
		// Creates target/screenshots if missing; the result is not checked, so a failure shows
		// when the stream opens.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}

	@Test
	public void run() throws IOException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work the activity posted while starting, so the welcome is on screen before it is
		// printed.
		shadowOf(Looper.getMainLooper()).idle();
		print(activity.getTitle() + " (first launch: the registration welcome)", activity.findViewById(R.id.mainLoginContainer));
		screenshot(activity, "welcome");

		activity.findViewById(R.id.auth0WelcomeRemindButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("tapped: Remind me later");
		print(activity.getTitle() + " (features)", activity.findViewById(R.id.mainFeatureList));
		screenshot(activity, "main");

		ListView features = activity.findViewById(R.id.mainFeatureList);
		// Files are named feature0, feature1 and so on, by row index.
		for (int i = 0; i < features.getAdapter().getCount(); i++) {
			// Clicks row i as a tap would, opening that feature in the fragment container.
			shadowOf(features).performItemClick(i);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("tapped: " + features.getAdapter().getItem(i));
			print(activity.getTitle().toString(), activity.findViewById(R.id.mainFragmentContainer));
			screenshot(activity, "feature" + i);
		}
	}
}
