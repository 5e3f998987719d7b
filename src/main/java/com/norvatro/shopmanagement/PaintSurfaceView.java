/*
 * Records finger input as freehand lines or drag-sized circles and redraws all finished shapes
 * plus the one in progress on every frame. onTouch starts a shape on ACTION_DOWN, grows it on
 * ACTION_MOVE, and on ACTION_UP or ACTION_CANCEL stores it with its own Paint before making a
 * fresh Paint for the next shape. Finished lines are kept as paired entries in pathList and
 * linepaintList. Finished circles are kept as matching indexes in circlepoints, radii and
 * circlepaintList. onDraw reads the same fields, so setMODE, setColor and setStroke only affect
 * shapes started or finished after the call.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Implemented a custom view to draw lines and circles on a single View
 */
public class PaintSurfaceView extends View implements View.OnTouchListener {

    /**
     * Touch coordinate in view pixels; instances are created per touch event and kept only for
     * circle centres.
     */
    class Point {
        float x, y;

        @Override
        public String toString() {
            return x + ", " + y;
        }
    }

    /**
     * MODE starts at 0, so a new view draws circles until setMODE(MODE_DRAW) is called.
     */
    public final static int MODE_CIRCLE = 0, MODE_DRAW = 1;
    public final static int STROKE_THIN = 2, STROKE_MEDIUM = 8, STROKE_THICK = 16;
    private int MODE;
    //set the default parameters
    Paint paint = new Paint();
    /**
     * The line currently being drawn; it is also the last entry of pathList while a stroke is in
     * progress.
     */
    Path path = new Path();
    private boolean isDrawedOn = false;
    int color;
    float stroke;
    //for lines
    float mX, mY;
    //for circles
    float radius;
    //store the polygons
    List<Point> circlepoints = new ArrayList<Point>();
    /**
     * pathList.get(i) is drawn with linepaintList.get(i), so the two lists must grow together.
     */
    List<Path> pathList = new ArrayList<Path>();
    List<Paint> circlepaintList = new ArrayList<>();
    List<Paint> linepaintList = new ArrayList<>();
    /**
     * radii only gains an entry on finger-up, so its size counts finished circles while
     * circlepoints may hold one extra centre for the circle in progress.
     */
    ArrayList<Float> radii = new ArrayList<>();
    /**
     * Number of trailing pathList entries the redraw loop skips: 1 in draw mode, because the
     * newest path has no paint in linepaintList until finger-up and is drawn through path instead.
     */
    int offset;

    public PaintSurfaceView(Context context) {
        super(context);
        init(context);
    }

    public PaintSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PaintSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setMODE(int MODE) {
        this.MODE = MODE;
    }

    //set up touch handling and the default paint
    private void init(Context context) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        setBackgroundColor(Color.WHITE);
        this.setOnTouchListener(this);

        // stroke and color still hold their field defaults here, so callers are expected to call
        // setStroke and setColor before drawing.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        paint.setAntiAlias(true);
    }

    /**
     * Updates the live Paint as well as the field, because newPaint copies the field into every
     * later Paint.
     */
    public void setStroke(float stroke) {
        paint.setStrokeWidth(stroke);
        this.stroke = stroke;
    }

    public void setColor(int color) {
        paint.setColor(color);
        this.color = color;
    }

    public boolean isEdited() {
        return isDrawedOn;
    }

    //Handle drawing on Canvas
    @Override
    protected void onDraw(Canvas canvas) {
        //Check draw mode.
        switch (MODE) {
            case MODE_CIRCLE:
                // Draws the shape being dragged, which is not in the stored lists yet.
                canvas.drawCircle(mX, mY, radius, paint);
                break;
            case MODE_DRAW:
                canvas.drawPath(path, paint);
                break;
        }
        //draw all hand painted items
        for (int i = 0; i < pathList.size() - offset; i++) {
            canvas.drawPath(pathList.get(i), linepaintList.get(i));
        }
        // Bounded by radii rather than circlepoints, so a centre without a radius yet is not drawn
        // from the lists.
        for (int i = 0; i < radii.size(); i++) {
            canvas.drawCircle(circlepoints.get(i).x, circlepoints.get(i).y, radii.get(i), circlepaintList.get(i));
        }
    }

    public void Clear() {
        radius = 0;
        // Resetting path also drops any stroke in progress from the redraw.
        path.reset();
        linepaintList.clear();
        circlepaintList.clear();
        circlepoints.clear();
        radii.clear();
        pathList.clear();
        invalidate();
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        // Any touch, even one that adds no visible shape, marks the surface as edited.
        isDrawedOn = true;
        //obtain Point from event
        Point point = new Point();
        point.x = event.getX();
        point.y = event.getY();

        //Start handling touch events
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                radius = 0;
                mX = point.x;
                mY = point.y;
                if (MODE == MODE_DRAW) {
                    path = new Path();
                    pathList.add(path);
                    path.moveTo(point.x, point.y);
                    // Keeps the new path out of the redraw loop until its paint is added to
                    // linepaintList.
                    offset = 1;
                } else {
                    circlepoints.add(point);
                    offset = 0;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                float x1 = Math.abs(point.x - mX);
                float y1 = Math.abs(point.y - mY);
                if (MODE == MODE_CIRCLE) {
                    // Radius is the straight distance from the touch-down point. For example, dx 3
                    // and dy 4 give a radius of 5.
                    radius = (float) Math.sqrt(Math.pow(x1, 2) + Math.pow(y1, 2));
                } else {
                    // Ignores moves under 4 px on both axes. Otherwise it curves through the
                    // previous sample to the midpoint: from mX 10 to x 16, the segment ends at x
                    // 13.
                    if (x1 >= 4 || y1 >= 4) {
                        path.quadTo(mX, mY, (point.x + mX) / 2, (point.y + mY) / 2);
                        mX = point.x;
                        mY = point.y;
                    }
                }
                invalidate();
                break;
            //Move on to next path
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (MODE == MODE_DRAW) {
                    // The stored Paint object is the one used while drawing, so newPaint below
                    // must replace it before later setColor or setStroke calls change it.
                    linepaintList.add(paint);
                } else {
                    radii.add(radius);
                    circlepaintList.add(paint);
                }
                invalidate();
                //Create a new object for next line or circle
                newPaint();
                break;
            default:
                break;
        }
        // Returning true keeps the MOVE and UP events of this gesture coming to this listener.
        return true;
    }


    /**
     * Builds the same style as init from the current stroke and color fields, so each stored shape
     * keeps its own Paint.
     */
    private void newPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        paint.setAntiAlias(true);

    }
}
