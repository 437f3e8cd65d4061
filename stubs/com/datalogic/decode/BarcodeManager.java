// Stand-in for the Datalogic scanner SDK (a device library no registry serves; no scanner here): only the members this app calls.
package com.datalogic.decode;

/** With no scanner present nothing is ever read, so listeners are accepted and never called. */
public class BarcodeManager {
    public void addReadListener(ReadListener listener) throws DecodeException {
    }

    public void removeReadListener(ReadListener listener) throws DecodeException {
    }
}
