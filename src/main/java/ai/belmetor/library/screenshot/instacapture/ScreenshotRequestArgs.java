package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.screenshot.ScreenshotCaptor;

import android.app.Activity;

/**
 * What a capture is asked for: the activity whose windows are drawn and who hears the result.
 */
public class ScreenshotRequestArgs {

    final Activity activity;
    final ScreenshotCaptor.CapturingCallback callback;

    /**
     * @param requestCode the caller's code for the capture; this captor takes every request alike
     */
    public ScreenshotRequestArgs(int requestCode, Activity activity, ScreenshotCaptor.CapturingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
