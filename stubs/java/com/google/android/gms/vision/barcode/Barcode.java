/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves: one detected barcode. Nothing is detected on this machine, so a Barcode
 * only exists when code makes one itself.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
	public String rawValue;

	public Barcode() {
	}

	/**
	 * The stand-in has no corner points, so its box is empty.
	 */
	public Rect getBoundingBox() {
		return new Rect();
	}
}
