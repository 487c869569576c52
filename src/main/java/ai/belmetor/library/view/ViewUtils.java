/*
 * Converts dp to pixels by the display density, rounded to the nearest pixel; for example, 24 dp
 * at density 2.75 gives 66 px.
 */
package ai.belmetor.library.view;

import android.content.Context;

public class ViewUtils {

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
