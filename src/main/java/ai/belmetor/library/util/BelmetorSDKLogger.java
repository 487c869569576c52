/*
 * Passes the SDK's log lines straight to android.util.Log at error, debug or verbose level, with
 * no filtering of its own; the three-argument form also logs the throwable.
 */
package ai.belmetor.library.util;

import android.util.Log;

public class BelmetorSDKLogger {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
