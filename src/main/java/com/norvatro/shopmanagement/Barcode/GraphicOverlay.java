package com.norvatro.shopmanagement.Barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A view drawn on top of the camera preview that holds a set of graphics. Graphics are added and
 * removed from the detector thread, so the set is guarded by a lock and every change asks for a
 * redraw with postInvalidate.
 */
public class GraphicOverlay extends View {
	private final Object mLock = new Object();
	private final Set<Graphic> mGraphics = new LinkedHashSet<>();

	/**
	 * One item drawn on the overlay. Subclasses draw themselves in draw and call postInvalidate
	 * when their content changes.
	 */
	public static abstract class Graphic {
		private GraphicOverlay mOverlay;

		public Graphic(GraphicOverlay overlay) {
			mOverlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		public void postInvalidate() {
			if (mOverlay != null) {
				mOverlay.postInvalidate();
			}
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clear() {
		synchronized (mLock) {
			mGraphics.clear();
		}
		postInvalidate();
	}

	public void add(Graphic graphic) {
		synchronized (mLock) {
			mGraphics.add(graphic);
		}
		postInvalidate();
	}

	public void remove(Graphic graphic) {
		synchronized (mLock) {
			mGraphics.remove(graphic);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (mLock) {
			for (Graphic graphic : mGraphics) {
				graphic.draw(canvas);
			}
		}
	}
}
