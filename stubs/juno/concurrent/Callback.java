// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.concurrent;

/** Receives the result of a background call on the main thread. */
public interface Callback<T> {
    void onResponse(T response) throws Exception;

    void onFailure(Exception e);
}
