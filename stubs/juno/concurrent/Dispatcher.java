// Stand-in for the juno utility library (not served by any registry): only the members this app calls.
package juno.concurrent;

import java.util.concurrent.Callable;

public final class Dispatcher {
    private Dispatcher() {
    }

    /** A call that runs the callable in the background when executed. */
    public static <T> Call<T> newCall(Callable<T> callable) {
        return new AsyncCall<T>() {
            @Override public T doInBackground() throws Exception {
                return callable.call();
            }
        };
    }
}
