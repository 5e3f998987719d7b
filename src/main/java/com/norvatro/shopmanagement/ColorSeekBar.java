/*
 * Draws a horizontal hue bar with a round thumb in the current colour. The thumb's place is kept
 * as a 0 to 1 fraction of the width. A touch sets that fraction and turns it into a fully
 * saturated, full-brightness colour. setColor goes the other way and puts the thumb at the
 * colour's hue. Both paths redraw, but only a touch notifies the listener.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A hue bar: touching it picks the colour under the finger and tells the listener. */
public class ColorSeekBar extends View {
	/**
	 * Red at both ends closes the colour wheel, so fractions 0 and 1 both show red, matching hues
	 * 0 and 360.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };

	public interface OnColorChangeListener {
		void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
	}

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangeListener listener;
	private float barHeight = 5;
	private float position = 0;
	private int color = Color.RED;

	public ColorSeekBar(Context context) {
		super(context);
	}

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		this.color = color;
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// Only the hue places the thumb, while the thumb still shows the exact colour given. A
		// colour of hue 240 puts it at 0.667 of the width.
		position = hsv[0] / 360f;
		invalidate();
	}

	public void setBarHeight(float height) {
		// The height is given in dp and stored in pixels. The thumb's radius is twice this value.
		barHeight = height * getResources().getDisplayMetrics().density;
		invalidate();
	}

	public void setOnColorChangeListener(OnColorChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float middle = getHeight() / 2f;
		// The gradient is rebuilt on every draw, so it always spans the current width.
		barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, middle - barHeight / 2, getWidth(), middle + barHeight / 2, barPaint);
		thumbPaint.setColor(color);
		canvas.drawCircle(position * getWidth(), middle, barHeight * 2, thumbPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning early avoids dividing by a zero width before layout.
		if (getWidth() == 0) return false;
		// The value is clamped so a drag past either end pins the thumb. x = 150 on a 600 px bar
		// gives 0.25, which is hue 90, a yellow-green.
		position = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
		color = Color.HSVToColor(new float[] { position * 360f, 1f, 1f });
		invalidate();
		// The listener gets the position as a whole percent (25 in that example) and a fixed alpha
		// of 255.
		if (listener != null) listener.onColorChangeListener((int) (position * 100), 255, color);
		return true;
	}
}
