package ai.belmetor.library.core.eventbus;

/**
 * Receives the app's activity resumed and paused events while subscribed through an
 * {@link ActivityLifecycleSubscriber}.
 */
public interface DefaultActivityLifeCycleEventHandler {

    default void handleActivityResumed() {
    }

    default void handleActivityPaused() {
    }
}
