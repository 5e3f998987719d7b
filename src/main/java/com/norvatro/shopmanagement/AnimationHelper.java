/*
 * Animates a view's height to expand or collapse a panel, and fades, zooms or pulses a view. Each
 * method builds an Animation and starts it on the view at once. expand and collapse change the
 * layout height on every frame. fade, zoom and pulse only change how the view is drawn and leave
 * its layout alone.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/** Small view animations: expand and collapse a panel, fade or zoom a view in, pulse a button. */
public class AnimationHelper {

	public static void expand(final View view, int durationMs) {
		// The view is measured at its parent's exact width with unbounded height, so targetHeight
		// is the full wrapped content height. The parent must already be laid out, since its width
		// is 0 before layout.
		view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();
		// The view starts one pixel tall before it is made visible, so it does not show at its old
		// height before the first frame.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the height goes back to WRAP_CONTENT, so later content changes still
				// resize the panel. Before that it is targetHeight scaled by progress: 200 px at
				// 0.25 gives 50.
				view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}
		};
		animation.setDuration(durationMs);
		view.startAnimation(animation);
	}

	public static void collapse(final View view, int durationMs) {
		// The last measured height is used, so the view should have been laid out. Each frame
		// subtracts the share done: 200 px at 0.75 leaves 50. At the end the view becomes GONE and
		// keeps its last shrunk height, which expand resets to 1.
		final int initialHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}
		};
		animation.setDuration(durationMs);
		view.startAnimation(animation);
	}

	public static void fade(Context context, View view) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	public static void zoom(Context context, View view) {
		Animation animation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	public static void pulse(Context context, View view) {
		Animation animation = new ScaleAnimation(1f, 1.15f, 1f, 1.15f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(400);
		// REVERSE with a repeat count of 3 plays grow, shrink, grow, shrink, so the view ends at
		// normal size after 1600 ms.
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(3);
		view.startAnimation(animation);
	}
}
