package ai.belmetor.library.util;

import ai.belmetor.library.core.InstabugCore;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class Colorizer {

    /**
     * Tints the drawable in place with the SDK's primary colour and returns it.
     */
    public static Drawable getPrimaryColorTintedDrawable(Drawable drawable) {
        drawable.setColorFilter(InstabugCore.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}
