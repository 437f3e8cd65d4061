// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.concurrent;

/** A background task: see AbstractAsync. */
public abstract class AsyncCall<T> extends AbstractAsync<T> {
}
