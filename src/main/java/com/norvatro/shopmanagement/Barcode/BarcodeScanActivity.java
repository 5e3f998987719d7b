/*
 * Shows a back-camera preview feeding a vision barcode detector, and closes as soon as a new value
 * is read. onCreate wires the detector to a BarcodeTrackerFactory whose listener returns the raw
 * value as the SCAN_RESULT extra with RESULT_OK. onResume starts the camera through the preview
 * view, onPause stops the preview and onDestroy releases the camera source. The camera source is
 * built only when the detector is operational, so it can stay null.
 */
package com.norvatro.shopmanagement.Barcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvatro.shopmanagement.R;
import com.norvatro.shopmanagement.Utilities;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public final class BarcodeScanActivity extends Activity {

	private CameraSource mCameraSource;
	private CameraSourcePreview mPreview;
	private GraphicOverlay mGraphicOverlay;
	private RelativeLayout FoundBarcodeLinearLayout;
	private TextView FoundBarcodeTextView;
	private Button ConfirmButton;
	/**
	 * Last value passed back; a callback carrying the same raw value is ignored, so repeated
	 * detections of one code beep and finish only once.
	 */
	private String foundBarcodeData = "";

	/**
	 * Initializes the UI and creates the detector pipeline.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_barcodescan);

		final Context context = getApplicationContext();
		final Typeface ROBOTO_TYPEFACE = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		View content = findViewById(android.R.id.content);
		Utilities.applyFonts(content, ROBOTO_TYPEFACE);
		mPreview = (CameraSourcePreview) findViewById(R.id.preview);
		mGraphicOverlay = (GraphicOverlay) findViewById(R.id.faceOverlay);
		FoundBarcodeLinearLayout = (RelativeLayout) findViewById(R.id.FoundBarcodeLayout);
		FoundBarcodeTextView = (TextView) findViewById(R.id.FoundBarcodeTextView);
		ConfirmButton = (Button) findViewById(R.id.ConfirmButton);

		BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
		barcodeFactory.setBarcodeFoundListener(new BarcodeTrackerFactory.OnBarcodeFoundListener() {
			@Override
			public void onBarcodeFound(Barcode barcode) {
				if (!foundBarcodeData.equals(barcode.rawValue))
				{
					foundBarcodeData = barcode.rawValue;
					MediaPlayer.create(context, R.raw.beep).start();

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
					intent.putExtra("SCAN_RESULT", foundBarcodeData);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		// The MultiProcessor asks the factory for a new tracker for each barcode it detects, so
		// every tracked code gets its own graphic wired to the listener above.
		barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

		ConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = getApplicationContext();
				// Tapping confirm passes the current camera source and an empty string to the
				// preview's focus call; the source may be null if the detector was not
				// operational.
				mPreview.cameraFocus(context, mCameraSource, "");
			}
		});

		// Without an operational detector no camera source is built, and mCameraSource stays null
		// for onResume and onDestroy.
		if (barcodeDetector.isOperational()) {
			mCameraSource = new CameraSource.Builder(context, barcodeDetector)
					.setFacing(CameraSource.CAMERA_FACING_BACK)
					.setRequestedFps(15.0f)
					.build();
		}
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onCreate and after every pause, so the preview restarts each time the screen
		// returns to the foreground.
		startCameraSource();
	}

	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		try {
			if (mPreview != null) {
				mPreview.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the resources associated with the camera source, the associated detector, and the
	 * rest of the processing pipeline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			if (mCameraSource != null) {
				mCameraSource.release();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Starts or restarts the camera source; on failure the camera source is released and dropped.
	 */
	private void startCameraSource() {
		try {
			mPreview.start(mCameraSource, mGraphicOverlay);
		} catch (IOException e) {
			try {
				mCameraSource.release();
			} catch (Exception ee) {
			}
			// Clearing the field keeps onDestroy from releasing the same source a second time.
			mCameraSource = null;
		}
	}
}
