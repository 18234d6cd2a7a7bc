/*
 * Unit checks for the text, formatting, view-id and preferences helpers, run under Robolectric for
 * the Android text and preferences classes. Span replacement, trimming and colouring are checked
 * on SpannableStrings, and formatTime on worked millisecond values.
 */
package com.talvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void urlSpansBecomeCustomSpansThatReportTheirUrl() {
		SpannableString text = new SpannableString("see the site now");
		text.setSpan(new URLSpan("http://example.org/a"), 4, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		List<String> clicked = new ArrayList<>();

		// replaceAll builds a new Spannable. The source keeps its URLSpan, while the copy holds a
		// CustomUrlSpan over the same range, 4 to 12.
		Spannable converted = RichTextUtils.replaceAll(text, URLSpan.class,
				new RichTextUtils.CustomUrlSpanConverter((widget, url) -> clicked.add(url)));

		assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		assertEquals(0, converted.getSpans(0, converted.length(), URLSpan.class).length);
		RichTextUtils.CustomUrlSpan[] spans = converted.getSpans(0, converted.length(), RichTextUtils.CustomUrlSpan.class);
		assertEquals(1, spans.length);
		assertEquals(4, converted.getSpanStart(spans[0]));
		assertEquals(12, converted.getSpanEnd(spans[0]));
		// A span made by the converter reports its URL to the click handler. One built directly
		// has no handler, so it adds nothing to the list.
		spans[0].onClick(null);
		new RichTextUtils.CustomUrlSpan("http://nowhere").onClick(null);
		assertEquals(List.of("http://example.org/a"), clicked);
	}

	@Test
	public void trimHandlesUnicodeWhitespaceAndKeepsSpans() {
		// U+2003 is Unicode whitespace that String.trim would keep, since it lies above the space
		// character. The span over 2 to 6 covers "word" and stays on it, at 0 to 4, after
		// trimming.
		SpannableString text = new SpannableString("\u2003 word \n\t");
		text.setSpan(new ForegroundColorSpan(Color.RED), 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		CharSequence trimmed = RichTextUtils.trim(text);
		assertEquals("word", trimmed.toString());
		assertEquals(1, ((Spanned) trimmed).getSpans(0, 4, ForegroundColorSpan.class).length);
		// Input made only of whitespace trims to empty, and null passes through as null.
		assertEquals("", RichTextUtils.trim(" \n ").toString());
		assertNull(RichTextUtils.trim(null));

		Spanned colored = (Spanned) RichTextUtils.stringWithColor("hot", Color.RED);
		ForegroundColorSpan span = colored.getSpans(0, 3, ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, span.getForegroundColor());
		// INCLUSIVE_INCLUSIVE means that text inserted at either edge of the span takes the colour
		// too.
		assertEquals(Spanned.SPAN_INCLUSIVE_INCLUSIVE, colored.getSpanFlags(span));
	}

	@Test
	public void formatTimeShowsHoursOnlyWhenNeeded() {
		// 3 723 000 ms is 3723 s, which is 1 h 2 min 3 s. Below an hour, 65 000 ms shows as 1:05
		// with a leading space, and 720 000 ms shows as 12:00. The last case, 700 × 3 600 000 = 2
		// 520 000 000, passes the int maximum and so needs the long literal; it also shows hours
		// have no cap.
		assertEquals("1:02:03", Formats.formatTime(3723000));
		assertEquals(" 1:05", Formats.formatTime(65000));
		assertEquals("12:00", Formats.formatTime(720000L));
		assertEquals("700:00:00", Formats.formatTime(700L * 3600000));
	}

	@Test
	public void generatedViewIdsAreDistinct() {
		int first = ViewUtils.generateViewId();
		int second = ViewUtils.generateViewId();
		assertNotEquals(first, second);
		// The ids stay at or below 0x00FFFFFF, which keeps them below resource ids, whose top byte
		// holds the package.
		assertTrue(first > 0 && first <= 0x00FFFFFF);
	}

	@Test
	public void editorWrapperWritesAndClears() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication()
				.getSharedPreferences("wrapper", Context.MODE_PRIVATE);
		// The wrapper's putString returns the wrapper, so calls chain. apply writes through to the
		// preferences, and clear removes every key.
		new SharedPreferencesEditorWrapper(preferences.edit()).putString("token", "abc").putString("secret", "xyz").apply();
		assertEquals("abc", preferences.getString("token", null));
		new SharedPreferencesEditorWrapper(preferences.edit()).clear().apply();
		assertTrue(preferences.getAll().isEmpty());
	}
}
