/*
 * Starts a barcode scanner for the given activity, preferring the Play services vision scanner
 * screen when its detector reports itself operational and falling back to the ZBar scanner
 * otherwise; both launch for a result with request code 0.
 */
package com.norvatro.shopmanagement.Barcode;

import android.app.Activity;
import android.content.Intent;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class BarcodeHelper
{
	public static void scanBarcode(Activity activity)
	{
		boolean useGoogleScanner = false;

		// Any exception while building the probe detector leaves the flag false, so the ZBar path
		// is taken.
		try
		{
			BarcodeDetector detector = new BarcodeDetector.Builder(activity).build();
			useGoogleScanner = detector.isOperational();
		}
		catch (Exception e) {}

		if (useGoogleScanner)
		{
			Intent intent = new Intent(activity, BarcodeScanActivity.class);
			activity.startActivityForResult(intent, 0);
		}
		else
		{
			Intent intent = new Intent(activity, ZBarScannerActivity.class);
			activity.startActivityForResult(intent, 0);
		}
	}
}
