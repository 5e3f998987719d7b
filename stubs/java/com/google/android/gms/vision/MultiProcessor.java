/*
 * Plain device stand-in for Google Play Services Vision (com.google.android.gms.vision), which no
 * registry here serves: holds the factory that would make one tracker per detected item. A
 * stand-in detector detects nothing, so no tracker is ever created.
 */
package com.google.android.gms.vision;

public class MultiProcessor<T> implements Detector.Processor<T> {
	private final Factory<T> mFactory;

	private MultiProcessor(Factory<T> factory) {
		mFactory = factory;
	}

	@Override
	public void release() {
	}

	public interface Factory<T> {
		Tracker<T> create(T item);
	}

	public static class Builder<T> {
		private final Factory<T> mFactory;

		public Builder(Factory<T> factory) {
			if (factory == null) {
				throw new IllegalArgumentException("No factory supplied.");
			}
			mFactory = factory;
		}

		public MultiProcessor<T> build() {
			return new MultiProcessor<>(mFactory);
		}
	}
}
