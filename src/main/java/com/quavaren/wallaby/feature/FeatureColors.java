package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.graphics.ColorUtils;

import com.google.gson.JsonObject;

/**
 * A feature's colours from its "colors" setting ("#RRGGBB" or "#AARRGGBB" strings): background,
 * foreground (text), button and button text; a pressed button is darker. A missing colour is black
 * text on white, with white text on dark grey buttons.
 */
public class FeatureColors {
	private final int _background;
	private final int _foreground;
	private final int _buttonNormal;
	private final int _buttonText;

	public FeatureColors(JsonObject colors) {
		_background = color(colors, "background", Color.WHITE);
		_foreground = color(colors, "foreground", Color.BLACK);
		_buttonNormal = color(colors, "button", Color.DKGRAY);
		_buttonText = color(colors, "button_text", Color.WHITE);
	}

	private static int color(JsonObject colors, String key, int defaultColor) {
		String value = Feature.getSettingString(key, colors);
		// Color.parseColor throws IllegalArgumentException on a malformed string, which fails
		// construction.
		return value == null ? defaultColor : Color.parseColor(value);
	}

	/**
	 * @return the colour with half its alpha, for hints written in it
	 */
	public static int createHintColor(int color) {
		// Keeps RGB and halves the alpha, rounding down, so 0xFF becomes 0x7F. Color.alpha gives
		// 0–255, so the half fits back in the top byte.
		return (color & 0x00FFFFFF) | ((Color.alpha(color) / 2) << 24);
	}

	public int getBackground() {
		return _background;
	}

	public int getForeground() {
		return _foreground;
	}

	public int getButtonNormal() {
		return _buttonNormal;
	}

	public ColorStateList getButtonText() {
		// One colour for every state.
		return ColorStateList.valueOf(_buttonText);
	}

	/**
	 * @return a new drawable for one button: its colour, and the pressed colour while pressed
	 */
	public Drawable getButtonBackgroundDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state must come first, because a StateListDrawable uses the first matching
		// state and the empty set matches everything. The pressed colour is blended 30% toward
		// black.
		drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(ColorUtils.blendARGB(_buttonNormal, Color.BLACK, 0.3f)));
		drawable.addState(new int[] {}, new ColorDrawable(_buttonNormal));
		return drawable;
	}
}
