package com.norvatro.shopmanagement.Barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Draws the box and value of one tracked barcode, and tells its listener each time it is updated
 * with a barcode.
 */
class BarcodeGraphic extends GraphicOverlay.Graphic implements GraphicTracker.TrackedGraphic<Barcode> {
	private final Paint mRectPaint;
	private final Paint mTextPaint;
	private volatile Barcode mBarcode;
	private OnBarcodeFoundListener listener;

	BarcodeGraphic(GraphicOverlay overlay) {
		super(overlay);

		mRectPaint = new Paint();
		mRectPaint.setColor(Color.GREEN);
		mRectPaint.setStyle(Paint.Style.STROKE);
		mRectPaint.setStrokeWidth(4.0f);

		mTextPaint = new Paint();
		mTextPaint.setColor(Color.GREEN);
		mTextPaint.setTextSize(36.0f);
	}

	public void setBarcodeFoundListener(OnBarcodeFoundListener listener) {
		this.listener = listener;
	}

	/**
	 * Called by the tracker with the latest detection. The graphic is redrawn and the listener, if
	 * any, is told about the barcode.
	 */
	@Override
	public void updateItem(Barcode barcode) {
		mBarcode = barcode;
		postInvalidate();

		if (listener != null && barcode != null)
			listener.onBarcodeFound(barcode);
	}

	@Override
	public void draw(Canvas canvas) {
		Barcode barcode = mBarcode;
		if (barcode == null) {
			return;
		}

		RectF rect = new RectF(barcode.getBoundingBox());
		canvas.drawRect(rect, mRectPaint);

		if (barcode.rawValue != null) {
			canvas.drawText(barcode.rawValue, rect.left, rect.bottom, mTextPaint);
		}
	}

	public interface OnBarcodeFoundListener {
		void onBarcodeFound(Barcode barcode);
	}
}
