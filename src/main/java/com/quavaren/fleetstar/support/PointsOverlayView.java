/*
 * A view that paints a filled yellow circle of radius 10 pixels at each point handed to setPoints.
 * Both constructors share init, so the paint exists whether the view is built in code or from a
 * layout. setPoints stores the array and invalidates, and draw paints the dots over the view's own
 * drawing.
 */
package com.quavaren.fleetstar.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the scanner preview: a dot at each point of the last decoded QR code.
 */
public class PointsOverlayView extends View {

    PointF[] points;
    private Paint paint;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Null clears the dots.
     */
    public void setPoints(PointF[] points) {
        // The array is kept, not copied, so changes made to it after this call appear on the next
        // redraw.
        this.points = points;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Before any call to setPoints, points is null and nothing is drawn.
        if (points != null) {
            for (PointF pointF : points) {
                canvas.drawCircle(pointF.x, pointF.y, 10, paint);
            }
        }
    }
}
