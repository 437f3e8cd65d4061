// Stand-in for the Datalogic scanner SDK (a device library no registry serves; no scanner here): only the members this app calls.
package com.datalogic.decode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered listeners; with no scanner present nothing is ever read. */
public class BarcodeManager {
    private final List<ReadListener> listeners = new CopyOnWriteArrayList<>();

    public void addReadListener(ReadListener listener) throws DecodeException {
        listeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) throws DecodeException {
        listeners.remove(listener);
    }
}
