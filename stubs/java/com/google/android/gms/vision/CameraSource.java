/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves. There is no camera on this machine: start always throws IOException.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
	public static final int CAMERA_FACING_BACK = 0;

	private final Detector<?> mDetector;

	private CameraSource(Detector<?> detector) {
		mDetector = detector;
	}

	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
		throw new IOException("no camera");
	}

	public void stop() {
	}

	/**
	 * Stops the source and releases its detector.
	 */
	public void release() {
		stop();
		mDetector.release();
	}

	public static class Builder {
		private final Detector<?> mDetector;

		public Builder(Context context, Detector<?> detector) {
			if (context == null) {
				throw new IllegalArgumentException("No context supplied.");
			}
			if (detector == null) {
				throw new IllegalArgumentException("No detector supplied.");
			}
			mDetector = detector;
		}

		public Builder setFacing(int facing) {
			return this;
		}

		public Builder setRequestedFps(float fps) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(mDetector);
		}
	}
}
