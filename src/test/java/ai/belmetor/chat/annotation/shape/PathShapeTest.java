/*
 * Checks PathShape drawing, hit testing, fitting, resizing and outlining. Drawing must scale the
 * stored path into the target bounds. When a stroke has no extent on one axis, the fit reuses the
 * scale of the other axis. Resizing while keeping the ratio ignores changes under a pixel. The
 * outline draws four lines in the shape's paint. Every test draws on a canvas whose Robolectric
 * shadow records paths and lines, which the tests then read back by index.
 */
package ai.belmetor.chat.annotation.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.belmetor.chat.annotation.ShapeBounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathShapeTest {

    /**
     * The bitmap is large enough for all drawn bounds; the shadow of this canvas is what
     * getDrawnPath and getDrawnLine query.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));

    @Test
    public void strokeIsDrawnScaledIntoTheBoundsAndHitNearIt() {
        // The line spans 10 by 20 units, from (10,10) to (20,30); fitting it into 40 by 40 bounds
        // should place the drawn path exactly at (0,0,40,40).
        PathShape shape = shape(new PointF(10, 10), new PointF(20, 30));
        shape.draw(canvas, new ShapeBounds(0, 0, 40, 40), new ShapeBounds(0, 0, 40, 40));

        RectF drawn = new RectF();
        shadowOf(canvas).getDrawnPath(0).computeBounds(drawn, true);
        assertEquals(new RectF(0, 0, 40, 40), drawn);
        // The hit test gets a null second argument; (80,80) must count as a hit and (200,200) must
        // not.
        assertTrue(shape.hitTest(new PointF(80, 80), null));
        assertFalse(shape.hitTest(new PointF(200, 200), null));
    }

    @Test
    public void flatStrokeBorrowsTheScaleOfItsOtherAxis() {
        // The source rectangle has zero width and a height of 10. The 4 is 40 over that height,
        // reused for the missing width, and -20 is the left edge 5 times 4. The final 0 matches
        // the top edge 0 times 4.
        assertTrue(Arrays.equals(new float[]{4, 4, -20, 0},
                PathShape.computeFit(new RectF(5, 0, 5, 10), new RectF(0, 0, 20, 40))));
        // This horizontal line has no height, so y borrows the x scale of 4. That moves y from 10
        // to 0, giving a drawn box of (0,0,40,0).
        PathShape shape = shape(new PointF(0, 10), new PointF(10, 10));
        shape.draw(canvas, new ShapeBounds(0, 0, 40, 40), new ShapeBounds(0, 0, 40, 40));
        RectF drawn = new RectF();
        shadowOf(canvas).getDrawnPath(0).computeBounds(drawn, true);
        assertEquals(new RectF(0, 0, 40, 0), drawn);
    }

    @Test
    public void resizeKeepsTheRatioAndIgnoresSubPixelChanges() {
        // Resizing 100 by 100 toward 120 by 110 with the ratio kept gives a height of 100 and a
        // width near 109.1, which keeps 120 to 110.
        PathShape shape = shape(new PointF(0, 0), new PointF(10, 10));
        ShapeBounds resized = new ShapeBounds(0, 0, 120, 110);
        shape.resize(new ShapeBounds(0, 0, 100, 100), resized, true);
        assertEquals(100, resized.height(), 0.01f);
        assertEquals(120f / 110f, resized.width() / resized.height(), 0.001f);

        // A half-pixel width change is treated as no change, and the bounds are set back to
        // exactly 100 by 100.
        ShapeBounds nudged = new ShapeBounds(0, 0, 100.5f, 100);
        shape.resize(new ShapeBounds(0, 0, 100, 100), nudged, true);
        assertEquals(new ShapeBounds(0, 0, 100, 100), nudged);
    }

    @Test
    public void outlineDrawsFourEdgesInTheShapesColour() {
        // The four corners of a 10 by 10 square are drawn as four lines, and the first line uses
        // the blue of the shape's paint.
        shape(new PointF(0, 0), new PointF(10, 10)).drawOutline(canvas,
                new PointF(0, 0), new PointF(10, 0), new PointF(10, 10), new PointF(0, 10));
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount());
        assertEquals(Color.BLUE, shadowOf(canvas).getDrawnLine(0).paint.getColor());
    }

    /**
     * Builds the path and the point list from the same two points, with a stroke width of 4 and
     * blue paint, so tests can check colour and geometry.
     */
    private static PathShape shape(PointF from, PointF to) {
        Path path = new Path();
        path.moveTo(from.x, from.y);
        path.lineTo(to.x, to.y);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        List<PointF> points = Arrays.asList(from, to);
        return new PathShape(path, 4f, paint, points);
    }
}
