package ai.belmetor.library.core.eventbus;

import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate;

/**
 * Forwards the app's activity resumed and paused events to its handler while subscribed.
 */
public class ActivityLifecycleSubscriber {

    private final DefaultActivityLifeCycleEventHandler handler;

    public ActivityLifecycleSubscriber(DefaultActivityLifeCycleEventHandler handler) {
        this.handler = handler;
    }

    public void subscribe() {
        BelmetorInternalTrackingDelegate.getInstance().addActivityEventHandler(handler);
    }

    public void unsubscribe() {
        BelmetorInternalTrackingDelegate.getInstance().removeActivityEventHandler(handler);
    }
}
