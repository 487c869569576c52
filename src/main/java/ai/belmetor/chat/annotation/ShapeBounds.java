package ai.belmetor.chat.annotation;

import android.graphics.RectF;

/**
 * The rectangle an annotation shape is drawn in.
 */
public class ShapeBounds extends RectF {

    public ShapeBounds(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public void copyFrom(ShapeBounds other) {
        set(other);
    }
}
