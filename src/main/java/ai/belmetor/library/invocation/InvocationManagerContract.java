/*
 * Lets library code switch invocation off and on without depending on InvocationManager.
 */
package ai.belmetor.library.invocation;

public interface InvocationManagerContract {

    void switchOffInvocation();

    void switchOnInvocation();
}
