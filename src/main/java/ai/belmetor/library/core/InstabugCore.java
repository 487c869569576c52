package ai.belmetor.library.core;

import ai.belmetor.library.settings.SettingsManager;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The SDK's settings and state as the features read them.
 */
public class InstabugCore {

    public static int getPrimaryColor() {
        return SettingsManager.getInstance().getPrimaryColor();
    }

    /**
     * The locale the SDK speaks: the context's own.
     */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The last fragment resumed in the app.
     */
    @Nullable
    public static Object getLastSeenView() {
        return BelmetorInternalTrackingDelegate.getInstance().getLastSeenFragment();
    }
}
