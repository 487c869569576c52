/*
 * Fans fragment lifecycle events out to every subscribed consumer;
 * BelmetorInternalTrackingDelegate posts them as fragments resume or detach.
 */
package ai.belmetor.library.core;

import ai.belmetor.library.tracking.FragmentLifeCycleEvent;

import androidx.core.util.Consumer;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers the fragment events of the current activity to every subscriber until it is disposed.
 */
public class CurrentFragmentLifeCycleEventBus {

    private static final CurrentFragmentLifeCycleEventBus INSTANCE = new CurrentFragmentLifeCycleEventBus();
    /**
     * Copy-on-write, so a subscriber may dispose itself or others may subscribe while post is
     * iterating; that iteration sees the list as it was when it began.
     */
    private final List<Consumer<FragmentLifeCycleEvent>> subscribers = new CopyOnWriteArrayList<>();

    public static CurrentFragmentLifeCycleEventBus getInstance() {
        return INSTANCE;
    }

    public Disposable subscribe(Consumer<FragmentLifeCycleEvent> consumer) {
        subscribers.add(consumer);
        // Disposing removes one occurrence of the consumer, so a consumer subscribed twice gets
        // each event twice until both disposables are disposed.
        return Disposables.fromAction(() -> subscribers.remove(consumer));
    }

    public void post(FragmentLifeCycleEvent event) {
        // Runs on the posting thread in subscription order; an exception from one subscriber stops
        // delivery to the rest.
        for (Consumer<FragmentLifeCycleEvent> subscriber : subscribers) {
            subscriber.accept(event);
        }
    }
}
