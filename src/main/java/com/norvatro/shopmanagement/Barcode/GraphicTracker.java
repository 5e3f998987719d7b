package com.norvatro.shopmanagement.Barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

/**
 * Follows one detected item and keeps its graphic on the overlay: the graphic is added when the
 * item appears, updated with each new detection, and removed when the item is missing or gone.
 */
class GraphicTracker<T> extends Tracker<T> {
	private GraphicOverlay mOverlay;
	private GraphicOverlay.Graphic mGraphic;
	private TrackedGraphic<T> mTrackedGraphic;

	/**
	 * A graphic that can be updated with the item it shows.
	 */
	interface TrackedGraphic<T> {
		void updateItem(T item);
	}

	<G extends GraphicOverlay.Graphic & TrackedGraphic<T>> GraphicTracker(GraphicOverlay overlay, G graphic) {
		mOverlay = overlay;
		mGraphic = graphic;
		mTrackedGraphic = graphic;
	}

	@Override
	public void onNewItem(int id, T item) {
		if (mOverlay != null) {
			mOverlay.add(mGraphic);
		}
	}

	@Override
	public void onUpdate(Detector.Detections<T> detectionResults, T item) {
		// Added again in case the item was missing for a while and has come back.
		if (mOverlay != null) {
			mOverlay.add(mGraphic);
		}
		mTrackedGraphic.updateItem(item);
	}

	@Override
	public void onMissing(Detector.Detections<T> detectionResults) {
		if (mOverlay != null) {
			mOverlay.remove(mGraphic);
		}
	}

	@Override
	public void onDone() {
		if (mOverlay != null) {
			mOverlay.remove(mGraphic);
		}
	}
}
