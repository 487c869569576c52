package ai.belmetor.bug.invocation;

import ai.belmetor.bug.invocation.invoker.FloatingButtonInvoker;
import ai.belmetor.bug.invocation.invoker.Invoker;
import ai.belmetor.library.invocation.InvocationManagerContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the invokers the app hands it, and hides or shows them all as invocation is switched off
 * or on.
 */
public class InvocationManager implements InvocationManagerContract {

    private static final InvocationManager INSTANCE = new InvocationManager();

    private final List<Invoker> invokers = new CopyOnWriteArrayList<>();
    private final InvocationSettings invocationSettings = new InvocationSettings();

    public static InvocationManager getInstance() {
        return INSTANCE;
    }

    public void addInvoker(Invoker invoker) {
        invokers.add(invoker);
    }

    public InvocationSettings getInvocationSettings() {
        return invocationSettings;
    }

    /**
     * No invoker shows while the flow that the user invoked runs; it switches invocation back on
     * when it ends.
     */
    public void onInvokerUsed(Invoker invoker) {
        switchOffInvocation();
    }

    @Override
    public void switchOffInvocation() {
        for (Invoker invoker : invokers) {
            invoker.hide();
        }
    }

    @Override
    public void switchOnInvocation() {
        for (Invoker invoker : invokers) {
            invoker.show();
        }
    }

    public static class InvocationSettings {

        private final FloatingButtonInvoker.FloatingButtonConfig floatingButtonConfig = new FloatingButtonInvoker.FloatingButtonConfig();

        public FloatingButtonInvoker.FloatingButtonConfig getFloatingButtonConfig() {
            return floatingButtonConfig;
        }
    }
}
