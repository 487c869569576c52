/*
 * Checks ScreenshotButtonHelper. Once started, it puts a button on top of the current activity's
 * decor view. Tapping the button captures that view into a file in the app's files directory and
 * reports its Uri. Capture failures reach the callback, and a low-memory failure also shows an
 * error toast. The button leaves on pause and returns on resume, moves onto a shown bottom sheet
 * and back, and starting hides the floating button invoker until hide. setUp initializes the
 * tracking delegate and starts the helper before building the activity, and tearDown stops the
 * helper after each test.
 */
package ai.belmetor.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.belmetor.bug.R;
import ai.belmetor.bug.invocation.InvocationManager;
import ai.belmetor.bug.invocation.invoker.FloatingButtonInvoker;
import ai.belmetor.library.internal.utils.memory.IBGLowMemroyWarning;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotButtonHelperTest {

    /**
     * A new helper and callback are made for each test instance, so captured Uris and failures
     * from one test are not seen in another.
     */
    private final ScreenshotButtonHelper helper = new ScreenshotButtonHelper();
    private final RecordingCallback callback = new RecordingCallback();
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Initialized with the application before the activity is built; the tests rely on the
        // helper placing its button on the activity that gets resumed next.
        BelmetorInternalTrackingDelegate.init(RuntimeEnvironment.getApplication());
        helper.start(callback);
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        helper.stop();
    }

    @Test
    public void tappedButtonSavesTheCaptureToAFile() throws Exception {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View button = decorView.findViewById(R.id.instabug_extra_screenshot_button);
        // Being the last child of the decor view puts the button above all other window content.
        assertSame(button, decorView.getChildAt(decorView.getChildCount() - 1));

        // After the click and idle, the test waits up to five seconds on the latch; the test fails
        // if onSuccess never arrives.
        button.performClick();
        idle();
        assertTrue(callback.done.await(5, TimeUnit.SECONDS));

        // The button is gone once the capture finishes.
        assertNull(decorView.findViewById(R.id.instabug_extra_screenshot_button));
        // The Uri path must name a file directly inside the files directory, and the decoded
        // bitmap must match the decor view's width and height.
        File file = new File(callback.uri.getPath());
        assertEquals(activity.getFilesDir(), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(decorView.getWidth(), saved.getWidth());
        assertEquals(decorView.getHeight(), saved.getHeight());
    }

    @Test
    public void failedCaptureReachesTheCallbackAndLowMemoryShowsAToast() {
        // This activity is only created, never resumed or laid out, so capturing it fails. The
        // failure must reach the callback, remove the button from the other activity and show no
        // toast.
        AppCompatActivity notLaidOut = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        helper.captureScreenshot(notLaidOut, callback);
        idle();
        assertNotNull(callback.failure);
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
        assertNull(ShadowToast.getLatestToast());

        // A capturing callback fed an IBGLowMemroyWarning must show the capturing-error toast
        // instead.
        helper.createCapturingCallback(callback, activity).onCapturingFailure(new IBGLowMemroyWarning("low", null));
        assertEquals(activity.getString(R.string.instabug_str_capturing_screenshot_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseRemovesTheButtonAndResumeBringsItBack() {
        // Pausing takes the button off the decor view, and resuming puts it back.
        controller.pause();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
        controller.resume();
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
    }

    @Test
    public void bottomSheetTakesTheButtonUntilItCloses() {
        // While the sheet is shown, the button sits on the dialog's decor view instead of the
        // activity's; dismissing the sheet returns it.
        BottomSheetDialogFragment sheet = new BottomSheetDialogFragment();
        sheet.show(activity.getSupportFragmentManager(), "sheet");
        idle();
        View sheetDecor = sheet.getDialog().getWindow().getDecorView();
        assertNotNull(sheetDecor.findViewById(R.id.instabug_extra_screenshot_button));
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));

        sheet.dismiss();
        idle();
        assertNull(sheetDecor.findViewById(R.id.instabug_extra_screenshot_button));
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
    }

    @Test
    public void startSwitchesInvocationOffAndHideSwitchesItBackOn() {
        // The invoker does nothing when triggered; it is registered on the shared
        // InvocationManager and shown, so the later start must hide it.
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> { });
        InvocationManager.getInstance().addInvoker(invoker);
        invoker.show();
        idle();
        assertTrue(invoker.isShowing());
        helper.start(callback);
        idle();
        assertFalse(invoker.isShowing());

        // hide removes the button and shows the invoker again.
        helper.hide();
        idle();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
        assertTrue(invoker.isShowing());
    }

    @Test
    public void stopRemovesTheButtonAndHideWithoutAnActivityStillStops() {
        // After stop there is no button. Starting again and then pausing and resuming the activity
        // brings it back.
        helper.stop();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
        helper.start(callback);
        controller.pause().resume();
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));

        // With the activity destroyed, hide runs without a current activity. A newly set-up
        // activity gets no button, which shows hide also stopped the helper.
        controller.pause().stop().destroy();
        helper.hide();
        AppCompatActivity next = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertNull(next.getWindow().getDecorView().findViewById(R.id.instabug_extra_screenshot_button));
    }

    /**
     * Runs all tasks queued on the main looper so posted button and capture work completes before
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records what the helper reports. The latch and the volatile fields let the test wait for
     * onSuccess even if it is delivered on another thread.
     */
    private static class RecordingCallback implements ScreenshotButtonHelper.CaptureCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Uri uri;
        volatile Throwable failure;

        @Override
        public void onSuccess(Uri uri) {
            this.uri = uri;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable throwable) {
            failure = throwable;
        }
    }
}
