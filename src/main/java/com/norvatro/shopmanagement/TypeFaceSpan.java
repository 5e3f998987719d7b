/*
 * A text span that measures and draws its text with one fixed Typeface and turns on subpixel text
 * positioning in both passes.
 */
package com.norvatro.shopmanagement;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

public class TypeFaceSpan extends MetricAffectingSpan	{
	
	private LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);
	private Typeface mTypeface;

	   /**
	    * Applies the given {@link Typeface} to the spanned text.
	    */
	   public TypeFaceSpan(Typeface tf) {
	      mTypeface = tf;
	   }

	   /**
	    * The typeface changes glyph metrics, which is why this is a MetricAffectingSpan and the
	    * measure pass gets the same settings as drawing.
	    */
	   @Override
	   public void updateMeasureState(TextPaint p) {
	      p.setTypeface(mTypeface);

	      p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	   }

	   @Override
	   public void updateDrawState(TextPaint tp) {
	      tp.setTypeface(mTypeface);

	      tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	   }
	}
