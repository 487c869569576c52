/*
 * Checks BelmetorInternalTrackingDelegate across one activity's life. After init, a resumed
 * activity becomes the current activity, and activity-lifecycle subscribers are notified. A
 * fragment added to it becomes the last seen view, and fragment events flow on
 * CurrentFragmentLifeCycleEventBus. After the activity is destroyed, the current activity is
 * cleared. One list records events from both sources in the order they arrive.
 */
package ai.belmetor.library.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import ai.belmetor.library.core.CurrentFragmentLifeCycleEventBus;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.core.eventbus.ActivityLifecycleSubscriber;
import ai.belmetor.library.core.eventbus.DefaultActivityLifeCycleEventHandler;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.Disposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BelmetorInternalTrackingDelegateTest {

    @Test
    public void tracksTheResumedActivityAndItsFragmentsUntilDestroyed() {
        BelmetorInternalTrackingDelegate.init(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        // The resume handler records the current activity as it is notified, which proves the
        // delegate has set it before subscribers run.
        ActivityLifecycleSubscriber subscriber = CoreServiceLocator.createActivityLifecycleSubscriber(new DefaultActivityLifeCycleEventHandler() {
            @Override
            public void handleActivityResumed() {
                events.add("resumed " + BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity());
            }

            @Override
            public void handleActivityPaused() {
                events.add("paused");
            }
        });
        subscriber.subscribe();
        // Fragment bus events are recorded by their enum name, in arrival order with the activity
        // events.
        Disposable fragmentEvents = CurrentFragmentLifeCycleEventBus.getInstance().subscribe(event -> events.add(event.name()));

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        Fragment fragment = new Fragment();
        // A headless fragment added with commitNow must be reported as the last seen view right
        // away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        assertSame(fragment, InstabugCore.getLastSeenView());
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Both subscriptions end before the pause, so no "paused" entry or later fragment events
        // reach the list.
        subscriber.unsubscribe();
        fragmentEvents.dispose();
        controller.pause().stop().destroy();
        // Runs queued main-looper work so the destroy has cleared the current activity before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly three entries are expected: the resume with its activity, RESUMED from adding
        // the fragment and DETACHED from removing it.
        assertEquals(List.of("resumed " + activity, "RESUMED", "DETACHED"), events);
        assertNull(BelmetorInternalTrackingDelegate.getInstance().getCurrentActivity());
    }
}
