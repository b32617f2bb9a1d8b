package com.oblezo.android.pico.ui;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

/**
 * A text with the first match of a search text painted in a colour. The match may be sought in
 * another string of the same length (a name's keypad digits) and painted at the same places of
 * the shown text.
 */
public class TextWithHighlighting {

	public enum HighlightType {
		FOREGROUND, BACKGROUND, FOREGROUND_AND_BACKGROUND
	}

	private final String text;

	private final String searchIn;

	private String searchText;

	private int foreColor;

	private int backColor;

	private HighlightType highlightType = HighlightType.FOREGROUND;

	private CharSequence spanned;

	public TextWithHighlighting(String text) {
		this(text, text);
	}

	public TextWithHighlighting(String text, String searchIn) {
		this.text = text;
		this.searchIn = searchIn;
		this.spanned = text;
	}

	public void setForeColor(int foreColor) {
		this.foreColor = foreColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void setHighlightType(HighlightType highlightType) {
		this.highlightType = highlightType;
	}

	public void highlightText() {
		SpannableString span = new SpannableString(text);
		int start = searchText == null || searchText.isEmpty() ? -1 : searchIn.indexOf(searchText);
		int end = Math.min(start + (searchText == null ? 0 : searchText.length()), text.length());
		if (start >= 0 && start < end) {
			if (highlightType != HighlightType.BACKGROUND) {
				span.setSpan(new ForegroundColorSpan(foreColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (highlightType != HighlightType.FOREGROUND) {
				span.setSpan(new BackgroundColorSpan(backColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		spanned = span;
	}

	public CharSequence getSpanned() {
		return spanned;
	}
}
