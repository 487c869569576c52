/*
 * Draws a stored path stretched into the shape's initial bounds, and hit-tests against its sample
 * points. The constructor copies the paint and records the path's own bounds. Each draw rebuilds
 * the shared matrix from those bounds, transforms a copy of the path and paints it. hitTest reuses
 * whichever matrix the last draw left, which is identity before any draw. resize alters only the
 * bounds it is given.
 */
package ai.belmetor.chat.annotation.shape;

import ai.belmetor.chat.annotation.ShapeBounds;
import ai.belmetor.library.util.DrawingUtility;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.List;

public class PathShape extends AnnotationShape {

    private final RectF bounds;
    private final Paint paint;
    private Path path;
    private Matrix matrix;
    private List<PointF> points;

    public PathShape(Path path, float strokeWidth, Paint paint, List<PointF> points) {
        super(paint.getColor(), strokeWidth, 0);
        this.path = path;
        // The paint is copied, so later changes to the caller's paint do not alter this shape.
        this.paint = new Paint(paint);
        this.points = points;
        bounds = new RectF();
        path.computeBounds(bounds, true);
        this.matrix = new Matrix();
    }

    private void updateMatrix(RectF originalBounds, RectF newBounds) {
        // This is used when setRectToRect rejects an empty source. For example, a source of width
        // 0 and height 10 at (5,0) mapped into a 20 by 40 target at (0,0) gives scale 4 on both
        // axes, tx = -20 and ty = 0.
        float[] scales = computeFit(originalBounds, newBounds);

        matrix.setScale(scales[0], scales[1]);
        matrix.postTranslate(scales[2], scales[3]);
    }

    /**
     * Computes scale and translation mapping {@code src} onto {@code dst}; a zero-sized axis
     * borrows the scale of the other axis, or 1 if both are zero.
     */
    @NonNull
    static float[] computeFit(@NonNull RectF src, @NonNull RectF dst) {
        float scaleX = 1.0f, scaleY = 1.0f;
        float tx = 0, ty = 0;

        boolean hasWidth = src.width() != 0;
        boolean hasHeight = src.height() != 0;

        if (hasWidth) {
            scaleX = dst.width() / src.width();
        }

        if (hasHeight) {
            scaleY = dst.height() / src.height();
        }

        if (!hasWidth) {
            if (hasHeight) {
                scaleX = scaleY;
            }
        }

        if (!hasHeight) {
            if (hasWidth) {
                scaleY = scaleX;
            }
        }

        // Translation is applied after scaling, so the source's left and top corner lands on the
        // target's.
        tx = dst.left - (src.left * scaleX);
        ty = dst.top - (src.top * scaleY);

        return new float[]{scaleX, scaleY, tx, ty};
    }


    @Override
    public void draw(Canvas canvas, ShapeBounds initialBounds, ShapeBounds bounds) {

        matrix.reset();
        // The stored path stays untransformed, so repeated draws do not compound the matrix.
        final Path path = new Path(this.path);

        if (!matrix.setRectToRect(this.bounds, new RectF(initialBounds), Matrix.ScaleToFit.FILL)) {
            updateMatrix(this.bounds, initialBounds);
        }

        path.transform(matrix);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean hitTest(PointF point, ShapeBounds bounds) {
        float hitRadius = 50f;
        // The hit area is a square, not a circle, extending 50 units each way from the touch
        // point.
        RectF hitArea = new RectF(point.x - hitRadius, point.y - hitRadius, point.x + hitRadius, point.y + hitRadius);
        for (PointF pt : points) {
            float[] src = {pt.x, pt.y};
            float[] dst = new float[2];
            matrix.mapPoints(dst, src);
            if (hitArea.contains(dst[0], dst[1])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void resize(ShapeBounds originalBounds, ShapeBounds newBounds, boolean maintainAspectRatio) {
        // Changes under one unit on both axes are undone, leaving the bounds as they were.
        if (Math.abs(newBounds.width() - originalBounds.width()) < 1f && Math.abs(newBounds.height() - originalBounds.height()) < 1f) {
            newBounds.copyFrom(originalBounds);
            return;
        }

        float scaleX = originalBounds.width() / newBounds.width();
        float scaleY = originalBounds.height() / newBounds.height();
        // For example, an original of 100 by 50 resized to 200 by 100 gives scale 0.5. The bounds
        // are then scaled about their centre back to 100 by 50.
        float scale = Math.max(scaleX, scaleY);

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scale, scale, newBounds.centerX(), newBounds.centerY());
        scaleMatrix.mapRect(newBounds);
    }

    @Override
    public void drawOutline(Canvas canvas, PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {
        DrawingUtility.drawLine(canvas, topLeft, topRight, color);
        DrawingUtility.drawLine(canvas, topLeft, bottomLeft, color);
        DrawingUtility.drawLine(canvas, topRight, bottomRight, color);
        DrawingUtility.drawLine(canvas, bottomRight, bottomLeft, color);
    }
}
