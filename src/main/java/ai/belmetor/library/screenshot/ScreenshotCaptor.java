/*
 * Captures an activity's windows into one bitmap on the main thread. capture posts the work, then
 * reports to the request's callback: an OutOfMemoryError becomes an IBGLowMemroyWarning, any other
 * exception is passed on as it is, and otherwise the bitmap is delivered. draw sizes the bitmap to
 * the activity's decor view and paints each root view whose window carries the activity window's
 * token, shifted by its position on screen.
 */
package ai.belmetor.library.screenshot;

import ai.belmetor.library.instacapture.screenshot.FieldHelper;
import ai.belmetor.library.instacapture.screenshot.RootViewInfo;
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning;
import ai.belmetor.library.screenshot.instacapture.ScreenshotRequest;
import ai.belmetor.library.util.threading.PoolProvider;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;

/**
 * Captures an activity's windows, its own and its dialogs', into one bitmap.
 */
public class ScreenshotCaptor {

    public interface CapturingCallback {
        void onCapturingSuccess(Bitmap bitmap);

        void onCapturingFailure(Throwable throwable);
    }

    /**
     * Draws the windows on the main thread, in the order they were added, and reports the bitmap
     * to the request's callback.
     */
    public void capture(ScreenshotRequest request) {
        // Views must be drawn on the main thread, so the callback is also always called from the
        // main thread.
        PoolProvider.postMainThreadTask(() -> {
            Bitmap bitmap;
            try {
                bitmap = draw(request.getActivity());
            } catch (OutOfMemoryError e) {
                // Wrapped as an Exception so the callback gets it through the same
                // onCapturingFailure path as any other failure.
                request.getCallback().onCapturingFailure(new IBGLowMemroyWarning("Not enough memory to capture the screen", e));
                return;
            } catch (Exception e) {
                request.getCallback().onCapturingFailure(e);
                return;
            }
            request.getCallback().onCapturingSuccess(bitmap);
        });
    }

    private Bitmap draw(Activity activity) throws Exception {
        View decorView = activity.getWindow().getDecorView();
        // Only roots whose layout params hold this same token are drawn, which keeps other
        // activities' windows out of the capture.
        IBinder token = activity.getWindow().getAttributes().token;
        // Sized to the decor view, so any part of a root that lies outside it is clipped; a decor
        // view not yet laid out has zero size, createBitmap then throws, and that reaches the
        // callback as a failure.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] origin = new int[2];
        decorView.getLocationOnScreen(origin);
        int[] location = new int[2];
        // Roots come in the order they were added, so later windows such as dialogs are painted
        // over the activity's own.
        for (RootViewInfo root : FieldHelper.getRootViews(activity, null)) {
            if (root.getLayoutParams().token == token) {
                root.getView().getLocationOnScreen(location);
                canvas.save();
                // Offsets each root from the decor view; for example, a dialog at screen (100,
                // 300) over a decor at (0, 72) is drawn at (100, 228).
                canvas.translate(location[0] - origin[0], location[1] - origin[1]);
                root.getView().draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }
}
