package com.norvatro.shopmanagement.Barcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Shows the camera preview on a SurfaceView, with the children from the layout (the graphic
 * overlay) laid over it at the same size. The camera source is started once both a start was
 * requested and the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
	private static final String TAG = "CameraSourcePreview";

	private SurfaceView mSurfaceView;
	private boolean mStartRequested;
	private boolean mSurfaceAvailable;
	private CameraSource mCameraSource;
	private GraphicOverlay mOverlay;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStartRequested = false;
		mSurfaceAvailable = false;

		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(mSurfaceView);
	}

	/**
	 * A null camera source (no operational detector) only stops whatever was running.
	 */
	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
		mOverlay = overlay;
		if (cameraSource == null) {
			stop();
		}

		mCameraSource = cameraSource;

		if (mCameraSource != null) {
			mStartRequested = true;
			startIfReady();
		}
	}

	public void stop() {
		if (mCameraSource != null) {
			mCameraSource.stop();
		}
	}

	private void startIfReady() throws IOException {
		if (mStartRequested && mSurfaceAvailable) {
			mCameraSource.start(mSurfaceView.getHolder());
			if (mOverlay != null) {
				mOverlay.clear();
			}
			mStartRequested = false;
		}
	}

	/**
	 * CameraSource does not expose its camera, so the android.hardware.Camera field is found by
	 * reflection. A non-empty focus mode is set if the camera supports it; then an auto focus is
	 * run. Returns false when there is no camera to focus.
	 */
	public boolean cameraFocus(Context context, CameraSource cameraSource, String focusMode) {
		if (cameraSource == null) {
			return false;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
			return false;
		}

		for (Field field : CameraSource.class.getDeclaredFields()) {
			if (field.getType() == Camera.class) {
				try {
					field.setAccessible(true);
					Camera camera = (Camera) field.get(cameraSource);
					if (camera == null) {
						return false;
					}

					Camera.Parameters params = camera.getParameters();
					if (focusMode != null && !focusMode.isEmpty()
							&& params.getSupportedFocusModes() != null
							&& params.getSupportedFocusModes().contains(focusMode)) {
						params.setFocusMode(focusMode);
						camera.setParameters(params);
					}
					camera.autoFocus(null);
					return true;
				} catch (Exception e) {
					// The camera may be closed or busy; focusing is only a convenience.
					Log.e(TAG, "Could not focus camera.", e);
					return false;
				}
			}
		}
		return false;
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder surface) {
			mSurfaceAvailable = true;
			try {
				startIfReady();
			} catch (IOException e) {
				Log.e(TAG, "Could not start camera source.", e);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface) {
			mSurfaceAvailable = false;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); ++i) {
			getChildAt(i).measure(widthSpec, heightSpec);
		}
	}

	/**
	 * The preview and the overlay both fill this view, so the overlay's graphics line up with the
	 * picture.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;

		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			child.layout(0, 0, width, height);
		}

		try {
			startIfReady();
		} catch (IOException e) {
			Log.e(TAG, "Could not start camera source.", e);
		}
	}
}
