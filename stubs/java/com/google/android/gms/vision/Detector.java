/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves. There is no detector on this machine: a stand-in detector is never
 * operational and never reports detections to its processor.
 */
package com.google.android.gms.vision;

public abstract class Detector<T> {
	private Processor<T> mProcessor;

	public boolean isOperational() {
		return false;
	}

	public void setProcessor(Processor<T> processor) {
		mProcessor = processor;
	}

	public void release() {
		if (mProcessor != null) {
			mProcessor.release();
			mProcessor = null;
		}
	}

	/**
	 * Receives the detector's results. On this machine nothing is ever detected, so only release
	 * is passed on.
	 */
	public interface Processor<T> {
		void release();
	}

	/**
	 * One frame's detection results, as handed to trackers. A stand-in detector produces none.
	 */
	public static class Detections<T> {
	}
}
