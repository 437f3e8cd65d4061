// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.concurrent;

/** A background call whose result goes to a Callback on the main thread. */
public interface Call<T> {
    void execute(Callback<T> callback);
}
