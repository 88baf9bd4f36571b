/*
 * An ImageView the user draws red, round-capped strokes on, limited to the area of the displayed
 * image. onDraw works out that area once, from the drawable's bounds mapped through the image
 * matrix and inset by half the stroke width. onTouchEvent then adds the touch points that fall
 * inside it to the current path, starting a new subpath when the finger leaves the area and comes
 * back. Lifting the finger moves the current path into drawPaths, which undo trims from the end
 * and which getDrawPaths and getPaint return so callers can replay the strokes.
 */
package com.lanralor.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

public class PhotoEditView extends ImageView {
    private Paint paint;
    private RectF bounds;
    private Path path;
    private ArrayList<Path> drawPaths;
    /**
     * Set when a point fell outside bounds, so the next point inside starts a new subpath with
     * moveTo instead of a line drawn across the edge.
     */
    private boolean needsMoveTo;

    public PhotoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        path = new Path();
        drawPaths = new ArrayList<Path>();
        paint = new Paint();
        bounds = new RectF();
        paint.setColor(Color.RED);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // The 10dp width is converted to pixels for the screen; at a density of 2.0 the stroke is
        // 20px.
        float stroke = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());

        paint.setStrokeWidth(stroke);
    }

    public void undo() {
        // An empty list is a no-op; only finished strokes are removed, never the one still being
        // drawn.
        if (drawPaths.size() > 0) {
            drawPaths.remove(drawPaths.size() - 1);
            invalidate();
        }
    }

    /**
     * The live list is returned, so changes a caller makes show up on the next draw.
     */
    public ArrayList<Path> getDrawPaths() {
        return drawPaths;
    }

    public Paint getPaint() {
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds stay empty until a drawable is present and are then computed only once, so later
        // changes to the image or matrix do not move them; until then, touch points outside (0,0)
        // are treated as outside.
        if (bounds.isEmpty() && getDrawable() != null) {
            Rect d = getDrawable().getBounds();
            bounds = new RectF(d);
            getImageMatrix().mapRect(bounds);

            // With a 20px stroke the inset is 10px per side, so image bounds 0..500 become 10..490
            // and the whole stroke width stays on the image.
            double strokeW = Math.ceil(0.5 * paint.getStrokeWidth());
            bounds.right -= strokeW;
            bounds.left += strokeW;
            bounds.top += strokeW;
            bounds.bottom -= strokeW;

            // The current path starts at the top-left corner of the inset area.
            path.moveTo(bounds.left, bounds.top);
        }

        // The image is drawn first so the strokes appear on top of it.
        super.onDraw(canvas);
        // draw the current path being actively drawn.
        canvas.drawPath(path, paint);

        // draw any prior paths that were drawn.
        for (Path p : drawPaths) {
            canvas.drawPath(p, paint);
        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX;
        float eventY;
        // If the coordinates cannot be read, the event is rejected with false and nothing is
        // drawn.
        try {
            eventX = event.getX();
            eventY = event.getY();
        } catch (IllegalArgumentException e) {
            // ignore events whose coordinates cannot be read
            return false;
        }
        int historySize = event.getHistorySize();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the area only sets the flag, so drawing begins at the first move
                // point that falls inside.
                if (eventX >= bounds.left && eventX <= bounds.right && eventY >= bounds.top && eventY <= bounds.bottom) {
                    path.moveTo(eventX, eventY);
                    needsMoveTo = false;
                } else {
                    needsMoveTo = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //iterate through the history points and the current point and add those inside the bounds to the current path
                for (int i = 0; i <= historySize; i++) {
                    float historicalX;
                    float historicalY;

                    try {
                        historicalX = i < historySize ? event.getHistoricalX(i) : eventX;
                        historicalY = i < historySize ? event.getHistoricalY(i) : eventY;
                    } catch (IllegalArgumentException e) {
                        // A sample that cannot be read is skipped, and the rest of the batch is
                        // still used.
                        continue;
                    }

                    if (historicalX >= bounds.left && historicalX <= bounds.right && historicalY >= bounds.top && historicalY <= bounds.bottom) {
                        if (needsMoveTo) {
                            path.moveTo(historicalX, historicalY);
                            needsMoveTo = false;
                        } else {
                            path.lineTo(historicalX, historicalY);
                        }
                    } else {
                        needsMoveTo = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The finished Path object is stored and a fresh one replaces it, so later drawing
                // does not change stored strokes.
                drawPaths.add(path);
                path = new Path();
                break;
        }

        // Every event triggers a redraw, and returning true after ACTION_DOWN keeps the move and
        // up events coming to this view.
        invalidate(); //redraw the canvas
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }
}
