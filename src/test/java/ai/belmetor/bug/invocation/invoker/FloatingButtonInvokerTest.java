/*
 * Robolectric tests of the floating button invoker on a real activity's decor view, with queued
 * main-looper tasks run by hand through idle. Each test shows a button and checks where it sits,
 * what a tap and a drag do, hiding and showing through InvocationManager, moving above a
 * full-screen dialog, and absence over the SDK's own activities. The helpers find the button by
 * id, feed it synthetic touch events, and read isShowing from another thread while draining the
 * main looper.
 */
package ai.belmetor.bug.invocation.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.belmetor.bug.R;
import ai.belmetor.bug.invocation.InvocationManager;
import ai.belmetor.library._InstabugActivity;
import ai.belmetor.library.invocation.util.BelmetorFloatingButtonEdge;
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonInvokerTest {

    /**
     * Marked with _InstabugActivity, so the invoker should add no button over it.
     */
    public static class SdkActivity extends AppCompatActivity implements _InstabugActivity {
    }

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // Must come before buildActivity, so the delegate records this activity as the current one
        // when it resumes.
        BelmetorInternalTrackingDelegate.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void shownButtonRunsTheCallbackOnceWhenTapped() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Lets the test wait up to five seconds for the callback instead of assuming it ran by the
        // time the tap returns.
        CountDownLatch invoked = new CountDownLatch(1);
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> {
            calls.incrementAndGet();
            invoked.countDown();
        });
        invoker.show();
        // Runs the main-looper tasks that are due, so the button is in place before it is looked
        // up.
        idle();

        View button = buttonIn(activity);
        // The button sits in its own container with this id rather than directly in the decor
        // view.
        assertEquals(R.id.instabug_fab_container, ((View) button.getParent()).getId());
        assertEquals("Report a problem", button.getContentDescription());
        // Asked from another thread, because isShowing must also answer off the main thread.
        assertTrue(isShowingFromBackgroundThread(invoker));

        // A down and an up at the same point with no wait between them is a tap, well short of the
        // 200 ms drag threshold noted in the drag test.
        touch(button, MotionEvent.ACTION_DOWN, 100, 400);
        touch(button, MotionEvent.ACTION_UP, 100, 400);
        assertTrue(invoked.await(5, TimeUnit.SECONDS));
        // After the tap the button is gone from the decor view, isShowing is false, and the
        // callback ran exactly once.
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_floating_button));
        assertFalse(invoker.isShowing());
        assertEquals(1, calls.get());
    }

    @Test
    public void buttonStartsOnTheEdgeTheSettingsName() {
        FloatingButtonInvoker.FloatingButtonConfig config = InvocationManager.getInstance().getInvocationSettings().getFloatingButtonConfig();
        FloatingButtonInvoker right = new FloatingButtonInvoker(() -> { });
        // Shown through showOnMainThread here and through show in the LEFT case, so both entry
        // points are covered.
        right.showOnMainThread();
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonIn(activity).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, params.gravity);
        // On the right edge the left margin is the screen width plus 10, for example 1090 on a
        // display 1080 px wide.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels + 10, params.leftMargin);
        // Removed first, so that buttonIn finds the second button and not this one.
        right.removeButton();

        // The config belongs to the InvocationManager singleton, so it is reset in finally to keep
        // later tests starting on the right.
        config.edge = BelmetorFloatingButtonEdge.LEFT;
        try {
            new FloatingButtonInvoker(() -> { }).show();
            idle();
            params = (FrameLayout.LayoutParams) buttonIn(activity).getLayoutParams();
            assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
            // The left edge gives -10, mirroring the 10 past the width on the right.
            assertEquals(-10, params.leftMargin);
        } finally {
            config.edge = BelmetorFloatingButtonEdge.RIGHT;
        }
    }

    @Test
    public void draggedButtonStaysBelowTheTopAndSnapsToTheNearestEdge() throws Exception {
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> { });
        invoker.show();
        idle();
        View button = buttonIn(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;

        touch(button, MotionEvent.ACTION_DOWN, 100, 400);
        touch(button, MotionEvent.ACTION_MOVE, 100, 100);
        // With the finger moved up to y 100, the top margin stops at 250; it is not let go any
        // lower.
        assertEquals(250, invoker.layoutParams.topMargin);
        touch(button, MotionEvent.ACTION_MOVE, 110 - width, 600);
        // From 250, moving the finger 500 px down, from y 100 to 600, gives 750, so the margin
        // follows the finger's change in y; the x of 110 minus the width drags far past the left
        // edge.
        assertEquals(750, invoker.layoutParams.topMargin);
        // A press of 200 ms or more is a drag, not a tap; the button times it by the wall clock.
        Thread.sleep(250);
        // Sent after the sleep, so the release ends a drag and does not invoke the callback.
        touch(button, MotionEvent.ACTION_UP, 110 - width, 600);
        idle();

        assertTrue(invoker.isShowing());
        // Snapped to the left edge, posX is 56 dp in pixels minus 10; at density 2.0 that is 112 -
        // 10 = 102.
        assertEquals((int) (56 * activity.getResources().getDisplayMetrics().density) - 10, invoker.posX);
    }

    @Test
    public void switchingInvocationOffHidesTheButtonAndOnShowsItAgain() {
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> { });
        InvocationManager.getInstance().addInvoker(invoker);
        InvocationManager.getInstance().switchOnInvocation();
        idle();
        assertTrue(invoker.isShowing());

        // onInvokerUsed hides every registered invoker, and the switchOnInvocation after it shows
        // them again, as ReportingPresenter does when its screen closes.
        InvocationManager.getInstance().onInvokerUsed(invoker);
        idle();
        assertFalse(invoker.isShowing());

        InvocationManager.getInstance().switchOnInvocation();
        idle();
        assertTrue(invoker.isShowing());
    }

    @Test
    public void focusChangeMovesTheButtonAboveAFullScreenDialog() {
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> { });
        invoker.show();
        idle();
        // A full-screen dialog over the activity, which takes input focus from the activity's
        // window.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.show();
        idle();

        // Dispatches the activity window's focus loss by reflection to the listeners on its view
        // tree observer; the assertions below check that the button moved to the dialog in
        // response.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewTreeObserver(),
                "dispatchOnWindowFocusChange", ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();

        // The button now lives in the dialog's decor view, not the activity's, and still counts as
        // showing.
        assertNotNull(dialog.getWindow().getDecorView().findViewById(R.id.instabug_floating_button));
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.instabug_floating_button));
        assertTrue(invoker.isShowing());
    }

    @Test
    public void noButtonOverTheSdksOwnActivities() {
        // Built after the activity in setUp, so this SDK activity is the current one when show
        // runs.
        Activity sdkActivity = Robolectric.buildActivity(SdkActivity.class).setup().get();
        FloatingButtonInvoker invoker = new FloatingButtonInvoker(() -> { });
        invoker.show();
        idle();
        assertNull(sdkActivity.getWindow().getDecorView().findViewById(R.id.instabug_floating_button));
        // With no button added, isShowing reports false.
        assertFalse(invoker.isShowing());
    }

    private static View buttonIn(Activity activity) {
        View button = activity.getWindow().getDecorView().findViewById(R.id.instabug_floating_button);
        assertNotNull(button);
        return button;
    }

    private static void touch(View view, int action, float x, float y) {
        // Coordinates are relative to the view; per the note in the drag test, the event times do
        // not decide tap or drag, so the test sleeps instead.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static boolean isShowingFromBackgroundThread(FloatingButtonInvoker invoker) throws Exception {
        FutureTask<Boolean> check = new FutureTask<>(invoker::isShowing);
        new Thread(check).start();
        // The main looper is drained on each pass, so the check still returns if isShowing waits
        // on work posted to the main thread.
        while (!check.isDone()) {
            idle();
        }
        return check.get();
    }

    private static void idle() {
        // Runs every task queued on Robolectric's paused main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
