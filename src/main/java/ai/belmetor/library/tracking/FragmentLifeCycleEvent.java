/*
 * The fragment lifecycle moments that the tracking delegate posts to the current fragment event
 * bus.
 */
package ai.belmetor.library.tracking;

public enum FragmentLifeCycleEvent {
    RESUMED,
    DETACHED
}
