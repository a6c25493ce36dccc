/*
 * Single-method callback that signals completion, with no result or error passed.
 */
package apollo.core;

public interface Completable<T> {
    void onComplete();
}
