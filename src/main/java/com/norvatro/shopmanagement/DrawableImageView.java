/*
 * An ImageView that lets the user draw freehand strokes onto a bitmap. setNewImage draws the image
 * onto a sketch bitmap through a Canvas and displays the sketch. Touch events then draw line
 * segments onto that same canvas, after mapping view coordinates to bitmap coordinates with the
 * inverse of the image matrix. Before setNewImage is called, touches are consumed but draw
 * nothing.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawableImageView extends ImageView implements View.OnTouchListener
{
	Canvas canvas;
	Paint paint;
	Matrix matrix;
	/**
	 * Last point of the current stroke; moved forward after every segment so consecutive segments
	 * join.
	 */
	float downx = 0;
	float downy = 0;
	float upx = 0;
	float upy = 0;

	public DrawableImageView(Context context)
	{
		super(context);
		setOnTouchListener(this);
	}

	public DrawableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnTouchListener(this);
	}

	public DrawableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setOnTouchListener(this);
	}

	public void setNewImage(Bitmap sketch, Bitmap image)
	{
		// The sketch bitmap must be mutable for a Canvas to draw on it; the image is drawn at its
		// origin without scaling, because the matrix is identity.
		canvas = new Canvas(sketch);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(5);
		matrix = new Matrix();
		canvas.drawBitmap(image, matrix, paint);
		setImageBitmap(sketch);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (canvas != null)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					downx = getPointerCoords(event)[0];
					downy = getPointerCoords(event)[1];
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					upx = getPointerCoords(event)[0];
					upy = getPointerCoords(event)[1];
					canvas.drawLine(downx, downy, upx, upy, paint);
					invalidate();
					downx = upx;
					downy = upy;
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					upx = getPointerCoords(event)[0];
					upy = getPointerCoords(event)[1];
					canvas.drawLine(downx, downy, upx, upy, paint);
					invalidate();
					break;
				}
			}
		}
		// Returning true for every event claims the gesture, so MOVE and UP events keep arriving.
		return true;
	}

	public void setColor(int color)
	{
		// Ignored before setNewImage, and each setNewImage call resets the colour to red.
		if (paint != null)
			paint.setColor(color);
	}

	final float[] getPointerCoords(MotionEvent e)
	{
		final int index = e.getActionIndex();
		final float[] coords = new float[]{e.getX(index), e.getY(index)};
		Matrix matrix = new Matrix();
		// The inverted image matrix maps view coordinates to bitmap pixels, then the scroll offset
		// is added; if the image is shown at twice its size with no scroll, a touch at (100, 50)
		// lands on pixel (50, 25).
		getImageMatrix().invert(matrix);
		matrix.postTranslate(getScrollX(), getScrollY());
		matrix.mapPoints(coords);
		return coords;
	}
}
