package ai.belmetor.library.util;

import ai.belmetor.library.model.BelmetorTheme;

import android.widget.TextView;

import androidx.annotation.Nullable;

public class ThemeApplier {

    /**
     * Applies the theme's secondary text colour; a colour of 0 is unset and changes nothing.
     */
    public static void applySecondaryTextStyle(TextView textView, @Nullable BelmetorTheme theme) {
        if (theme != null && theme.getSecondaryTextColor() != 0) {
            textView.setTextColor(theme.getSecondaryTextColor());
        }
    }
}
