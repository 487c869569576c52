package ai.belmetor.bug.invocation;

/**
 * The app's own action, run when the user invokes the SDK.
 */
public interface InvocationCallback {
    void invoke();
}
