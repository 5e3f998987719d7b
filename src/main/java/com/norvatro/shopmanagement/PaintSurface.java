package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PaintSurface extends View implements View.OnTouchListener {
	// Fields
	Paint paint = new Paint();
	Path path = new Path();
	List<Point> circlepoints = new ArrayList<Point>();
	List<Path> pathList = new ArrayList<Path>();
	List<Paint> circlepaintList = new ArrayList<Paint>();
	List<Paint> linepaintList = new ArrayList<Paint>();

	float mX; // the X coordinate pen was last placed at
	float mY; // the Y coordinate pen was last placed at
	float radius; // the length of the radius of the circle drawn by user

	public static final int MODE_CIRCLE = 0;
	public static final int MODE_DRAW = 1;

	private int MODE; // this keeps track of what action the user has chose:
						// circle, draw, etc.

	public static final int STROKE_THICK = 16;
	public static final int STROKE_MEDIUM = 8;
	public static final int STROKE_THIN = 2;

	ArrayList<Float> radii = new ArrayList<Float>();

	float stroke; // the size of the stroke
	int color; // the color of the stroke
	int offset; // number of paths at the end of pathList that are still being
				// drawn with the current paint

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// constructor
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	public PaintSurface(Context c) {
		super(c);
		init(c);
	}

	public PaintSurface(Context c, AttributeSet a) {
		super(c, a);
		init(c);
	}

	public PaintSurface(Context c, AttributeSet a, int d) {
		super(c, a, d);
		init(c);
	}

	// change drawing to circle, line, etc.
	public void setMODE(int mode) {
		this.MODE = mode;
	}

	// init some class members
	private void init(Context c) {
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		this.setOnTouchListener(this);

		// ////////////////////////////////////////////////////////////////////////////////////////////////////
		// set some default properties for Circle
		// ////////////////////////////////////////////////////////////////////////////////////////////////////
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(color);
		paint.setAntiAlias(true);

	}

	// changes stroke size on the fly
	public void setStroke(float a) {
		paint.setStrokeWidth(a);
		this.stroke = a;
	}

	// change stroke color on the fly
	public void setColor(int color) {
		paint.setColor(color);
		this.color = color;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// this is the main method where is chooses between drawing a circle and
	// drawing on the screen
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDraw(Canvas canvas) {
		// choose the type of paint to draw with
		switch (MODE) {
			case MODE_CIRCLE:
				canvas.drawCircle(mX, mY, radius, paint);
				break;
			case MODE_DRAW:
				canvas.drawPath(path, paint);
				break;
		}

		// loop through what the user has drawn and draw it on the screen
		for (int i = 0; i < pathList.size() - offset; i++) {
			canvas.drawPath(pathList.get(i), linepaintList.get(i));
		}

		// loop through all of the circles the user has draw and draw them
		for (int i = 0; i < radii.size(); i++) {
			canvas.drawCircle(circlepoints.get(i).x, circlepoints.get(i).y,
					radii.get(i), circlepaintList.get(i));
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// clear the screen of everything
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	public void Clear() {
		// circle variables
		radius = 0;

		// path (draw) variables
		path.reset();

		// all variables
		linepaintList.clear();
		circlepaintList.clear();
		circlepoints.clear();
		radii.clear();
		pathList.clear();

		invalidate();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// called when the user touches the surface
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Point p = new Point();
		p.x = event.getX();
		p.y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			radius = 0;
			mX = p.x;
			mY = p.y;

			// choose how to draw
			if (MODE == MODE_DRAW) {
				path = new Path();
				pathList.add(path);
				path.moveTo(p.x, p.y);
				offset = 1;
			} else
				// draw circle
				{
				circlepoints.add(p);
				offset = 0;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			float dX = Math.abs(p.x - mX);
			float dY = Math.abs(p.y - mY);
			if (MODE == MODE_CIRCLE) {
				radius = (float) Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));
			} else if (dX >= 4 || dY >= 4) {
				path.quadTo(mX, mY, (p.x + mX) / 2, (p.y + mY) / 2);
				mX = p.x;
				mY = p.y;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// the finished shape is drawn from the lists with its own paint, not with the live one
			if (MODE == MODE_DRAW) {
				linepaintList.add(paint);
				path = new Path();
				offset = 0;
			} else // CIRCLE
			{
				radii.add(radius);
				circlepaintList.add(paint);
				radius = 0;
			}
			invalidate();
			newPaint();
			break;
		default:
			break;
		}
		return true;
	}

	private void newPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(color);
		paint.setAntiAlias(true);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// Point class to keep track of where the user has draw by touch
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	class Point {
		float x, y;

		@Override
		public String toString() {
			return x + ", " + y;
		}
	}
}
