package com.quavaren.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** What a drawable shows, for tests that run with native graphics. */
public final class Drawing {
	private Drawing() {
	}

	/** @return the colour at the centre of the drawable, drawn in its current state at 24 x 24 */
	public static int centre(Drawable drawable) {
		// A drawable draws only inside its bounds, so they are set to the whole bitmap first. (12,
		// 12) is the middle of the 24 x 24 square.
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 24, 24);
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(12, 12);
	}
}
