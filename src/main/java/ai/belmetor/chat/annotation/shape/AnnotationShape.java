package ai.belmetor.chat.annotation.shape;

import ai.belmetor.chat.annotation.ShapeBounds;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A shape drawn over a screenshot, scaled into the bounds it is given.
 */
public abstract class AnnotationShape {

    protected int color;

    /**
     * Only the colour is kept here; a subclass strokes with its own paint.
     */
    public AnnotationShape(int color, float strokeWidth, int flags) {
        this.color = color;
    }

    public abstract void draw(Canvas canvas, ShapeBounds initialBounds, ShapeBounds bounds);

    public abstract boolean hitTest(PointF point, ShapeBounds bounds);

    public abstract void resize(ShapeBounds originalBounds, ShapeBounds newBounds, boolean maintainAspectRatio);

    public abstract void drawOutline(Canvas canvas, PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft);
}
