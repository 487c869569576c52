/*
 * Wraps one invoker so that showing it can be handed wherever a Runnable is taken.
 */
package ai.belmetor.bug.invocation.invoker;

/**
 * Shows the invoker when run.
 */
public class ShowTask implements Runnable {

    private final Invoker invoker;

    public ShowTask(Invoker invoker) {
        this.invoker = invoker;
    }

    @Override
    public void run() {
        invoker.show();
    }
}
