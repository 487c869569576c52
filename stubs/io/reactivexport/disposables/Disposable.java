/*
 * Stand-in for the repackaged Rx library's Disposable, which no registry serves: only the member
 * this project calls.
 */
package io.reactivexport.disposables;

public interface Disposable {

    void dispose();
}
