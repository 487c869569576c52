/*
 * Follows the app's activities and fragments through Application's lifecycle callbacks once init
 * has registered the singleton. Each activity created as a FragmentActivity gets fragment
 * callbacks that record the last resumed fragment and post RESUMED or DETACHED to
 * CurrentFragmentLifeCycleEventBus. A resume sets the current activity before the registered
 * handlers run, a pause only notifies them, and destroying the current activity clears it. Both
 * the activity and the fragment are held through weak references, so getters may return null at
 * any time once these are collected.
 */
package ai.belmetor.library.tracking;

import ai.belmetor.library.core.CurrentFragmentLifeCycleEventBus;
import ai.belmetor.library.core.eventbus.DefaultActivityLifeCycleEventHandler;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tracks the app's current activity and its fragments. An app starts it once with
 * {@link #init(Application)}, from {@code Application.onCreate}.
 */
public class BelmetorInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {

    private static final BelmetorInternalTrackingDelegate INSTANCE = new BelmetorInternalTrackingDelegate();

    /**
     * A set, so adding the same handler twice registers it once; copy-on-write, so handlers may be
     * added or removed while an event is being dispatched.
     */
    private final Set<DefaultActivityLifeCycleEventHandler> activityEventHandlers = new CopyOnWriteArraySet<>();
    // Held weakly so the SDK does not keep a finished activity or fragment alive.
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private WeakReference<Fragment> lastSeenFragment = new WeakReference<>(null);

    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
            // Replaced on every resume and never cleared on detach, so a detached fragment stays
            // the last seen until another fragment resumes or it is collected.
            lastSeenFragment = new WeakReference<>(fragment);
            CurrentFragmentLifeCycleEventBus.getInstance().post(FragmentLifeCycleEvent.RESUMED);
        }

        @Override
        public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
            // A detach posts the event but leaves lastSeenFragment untouched.
            CurrentFragmentLifeCycleEventBus.getInstance().post(FragmentLifeCycleEvent.DETACHED);
        }
    };

    public static BelmetorInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    /**
     * The SDK's one start: from here on the app's activities and fragments are tracked.
     */
    public static void init(Application application) {
        // Activities created before this call never get the fragment callbacks, since those are
        // attached in onActivityCreated, but their resumes are still tracked.
        application.registerActivityLifecycleCallbacks(INSTANCE);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Nullable
    public Activity getCurrentRealActivity() {
        // Returns exactly what getCurrentActivity returns; both read the one weak reference.
        return currentActivity.get();
    }

    @Nullable
    public Fragment getLastSeenFragment() {
        return lastSeenFragment.get();
    }

    public void addActivityEventHandler(DefaultActivityLifeCycleEventHandler handler) {
        activityEventHandlers.add(handler);
    }

    public void removeActivityEventHandler(DefaultActivityLifeCycleEventHandler handler) {
        activityEventHandlers.remove(handler);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Only a FragmentActivity has a support fragment manager; passing true also follows
        // fragments nested in child fragment managers, so their resumes update the last seen
        // fragment too.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // The current activity is updated before the handlers run, since they read it.
        currentActivity = new WeakReference<>(activity);
        // Handlers run in the order they were added, after currentActivity already names the
        // resumed activity.
        for (DefaultActivityLifeCycleEventHandler handler : activityEventHandlers) {
            handler.handleActivityResumed();
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // The current activity is left as it is on pause, so it still names the paused activity
        // until another resumes or it is destroyed.
        for (DefaultActivityLifeCycleEventHandler handler : activityEventHandlers) {
            handler.handleActivityPaused();
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the destroyed activity is the current one, so destroying an older
        // activity after a newer one resumed keeps the newer one tracked.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
