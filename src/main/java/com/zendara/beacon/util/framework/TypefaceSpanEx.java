package com.zendara.beacon.util.framework;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws and measures its text in the given Typeface (TypefaceSpan only takes a family
 * name).
 */
public class TypefaceSpanEx extends MetricAffectingSpan {
	private final Typeface typeface;

	public TypefaceSpanEx(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	/**
	 * Draw and measure state get the same typeface, so measured widths match the glyphs drawn.
	 */
	private void apply(Paint paint) {
		paint.setTypeface(typeface);
	}
}
