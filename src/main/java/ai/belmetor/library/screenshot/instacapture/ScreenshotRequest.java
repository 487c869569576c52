/*
 * Wraps the arguments of one capture behind a factory and exposes only the activity to draw and
 * the callback to notify; the request code given to the arguments is not kept.
 */
package ai.belmetor.library.screenshot.instacapture;

import ai.belmetor.library.screenshot.ScreenshotCaptor;

import android.app.Activity;

public class ScreenshotRequest {

    private final ScreenshotRequestArgs args;

    private ScreenshotRequest(ScreenshotRequestArgs args) {
        this.args = args;
    }

    public static ScreenshotRequest createScreenshotRequest(ScreenshotRequestArgs args) {
        return new ScreenshotRequest(args);
    }

    public Activity getActivity() {
        return args.activity;
    }

    public ScreenshotCaptor.CapturingCallback getCallback() {
        return args.callback;
    }
}
