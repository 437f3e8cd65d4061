// Stand-in for the Datalogic scanner SDK (a device library no registry serves; no scanner here): only the members this app calls.
package com.datalogic.decode;

/** Told of each barcode the scanner reads. */
public interface ReadListener {
    void onRead(DecodeResult result);
}
