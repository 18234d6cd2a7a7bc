/*
 * Helpers for styled text. replaceAll copies a Spanned and swaps each span of one class for
 * whatever a SpanConverter returns for it; CustomUrlSpanConverter uses this to turn URLSpans into
 * CustomUrlSpans, whose clicks only reach a listener. trim strips whitespace from both ends as a
 * subsequence rather than a String, and stringWithColor colors a whole string.
 */
package com.talvetix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;

public class RichTextUtils {
	/**
	 * Replaces all spans of oldClass with the spans the converter returns for them
	 * 
	 * @return New Spannable with spans converted
	 */
	public static <A extends CharacterStyle, B extends CharacterStyle> Spannable replaceAll(Spanned s, Class<A> oldClass, SpanConverter<A, B> converter) {
		// Spans are read and changed on this copy, so the caller's Spanned is left as it was. Each
		// new span takes the old span's start, end and flags.
		SpannableString newString = new SpannableString(s);
		int textLength = newString.length();

		A[] oldSpans = newString.getSpans(0, textLength, oldClass);

		for (A oldSpan : oldSpans) {
			int start = newString.getSpanStart(oldSpan);
			int end = newString.getSpanEnd(oldSpan);
			int flags = newString.getSpanFlags(oldSpan);

			newString.removeSpan(oldSpan);

			B newSpan = converter.convert(oldSpan);

			newString.setSpan(newSpan, start, end, flags);
		}

		return newString;
	}

	public static CharSequence trim(CharSequence s) {
		if (s == null) {
			return null;
		}
		// first starts at -1 and last at len because each loop steps its index before testing a
		// character.
		int first = -1;
		final int len = s.length();
		int last = len;

		while (--last >= 0 && Character.isWhitespace(s.charAt(last))) {
		}
		// Empty or all-whitespace input leaves last at -1 and yields an empty subsequence. For "
		// ab " the loops stop at last 3 and first 2, giving "ab".
		if (last < 0) {
			return s.subSequence(0, 0);
		}

		// This loop cannot pass last, because the character at last is known not to be whitespace.
		while (++first < len && Character.isWhitespace(s.charAt(first))) {
		}

		return s.subSequence(first, last + 1);
	}

	public static CharSequence stringWithColor(String text, int color) {
		Spannable spannable = new SpannableString(text);
		// SPAN_INCLUSIVE_INCLUSIVE means text inserted at either end also takes the color.
		spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return spannable;
	}

	public static class CustomUrlSpan extends ClickableSpan {
		private final String _url;
		private OnCustomUrlSpanClickListener _listener;

		public CustomUrlSpan(String url) {
			_url = url;
		}

		public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
			_url = url;
			_listener = listener;
		}

		public CustomUrlSpan setOnClickListener(
				OnCustomUrlSpanClickListener listener) {
			_listener = listener;

			return this;
		}

		@Override
		public void onClick(View widget) {
			// With no listener set, a click does nothing.
			if (_listener != null) {
				_listener.onClick(widget, _url);
			}
		}

		public interface OnCustomUrlSpanClickListener {
			public void onClick(View widget, String url);
		}
	}

	public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
		public B convert(A span);
	}

	public static class CustomUrlSpanConverter implements SpanConverter<URLSpan, CustomUrlSpan> {
		private final CustomUrlSpan.OnCustomUrlSpanClickListener _listener;

		public CustomUrlSpanConverter(CustomUrlSpan.OnCustomUrlSpanClickListener listener) {
			_listener = listener;
		}

		@Override
		public CustomUrlSpan convert(URLSpan span) {
			// Only the URL carries over from the old span, and every span this converter makes
			// shares one listener.
			return new CustomUrlSpan(span.getURL()).setOnClickListener(_listener);
		}
	}
}
