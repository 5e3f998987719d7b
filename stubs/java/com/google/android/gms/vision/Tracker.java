/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves: follows one detected item. Every callback does nothing by default.
 */
package com.google.android.gms.vision;

public class Tracker<T> {
	public void onNewItem(int id, T item) {
	}

	public void onUpdate(Detector.Detections<T> detections, T item) {
	}

	public void onMissing(Detector.Detections<T> detections) {
	}

	public void onDone() {
	}
}
