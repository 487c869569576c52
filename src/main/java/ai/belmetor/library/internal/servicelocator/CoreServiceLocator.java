/*
 * Hands the library's core code its collaborators: the invocation manager singleton, a new
 * screenshot captor on each call, and a subscriber wrapping an activity lifecycle handler.
 */
package ai.belmetor.library.internal.servicelocator;

import ai.belmetor.bug.invocation.InvocationManager;
import ai.belmetor.library.core.eventbus.ActivityLifecycleSubscriber;
import ai.belmetor.library.core.eventbus.DefaultActivityLifeCycleEventHandler;
import ai.belmetor.library.invocation.InvocationManagerContract;
import ai.belmetor.library.screenshot.ScreenshotCaptor;

import androidx.annotation.Nullable;

public class CoreServiceLocator {

    @Nullable
    public static InvocationManagerContract getInvocationManagerContract() {
        // Declared nullable for callers, yet here it returns the static InvocationManager
        // instance, which is never null.
        return InvocationManager.getInstance();
    }

    public static ScreenshotCaptor getScreenshotCaptor() {
        // Not cached; each caller gets its own captor.
        return new ScreenshotCaptor();
    }

    public static ActivityLifecycleSubscriber createActivityLifecycleSubscriber(DefaultActivityLifeCycleEventHandler handler) {
        return new ActivityLifecycleSubscriber(handler);
    }
}
