/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves. There is no barcode detector on this machine: isOperational() is false,
 * so the app falls back to ZBar.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public final class BarcodeDetector extends Detector<Barcode> {
	private BarcodeDetector() {
	}

	@Override
	public boolean isOperational() {
		return false;
	}

	public static class Builder {
		public Builder(Context context) {
			if (context == null) {
				throw new IllegalArgumentException("No context supplied.");
			}
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}
	}
}
