/*
 * Builds one tracker per detected barcode for the vision MultiProcessor. Each tracker gets a fresh
 * BarcodeGraphic on the shared overlay, and that graphic's found callback is relayed to the single
 * listener set on this factory.
 */
package com.norvatro.shopmanagement.Barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
	private OnBarcodeFoundListener listener;
	private GraphicOverlay mGraphicOverlay;

	BarcodeTrackerFactory(GraphicOverlay graphicOverlay) {
		mGraphicOverlay = graphicOverlay;
	}

	@Override
	public Tracker<Barcode> create(Barcode barcode) {
		BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay);
		graphic.setBarcodeFoundListener(new BarcodeGraphic.OnBarcodeFoundListener() {
			@Override
			public void onBarcodeFound(Barcode barcode) {
				// The listener is read when the callback fires, so one set after trackers exist
				// still receives their barcodes; with none set, the callbacks are dropped.
				if (listener != null)
					listener.onBarcodeFound(barcode);
			}
		});
		return new GraphicTracker<>(mGraphicOverlay, graphic);
	}

	public void setBarcodeFoundListener(OnBarcodeFoundListener listener) {
		this.listener = listener;
	}

	public interface OnBarcodeFoundListener {
		void onBarcodeFound(Barcode barcode);
	}
}
