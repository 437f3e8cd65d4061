// Stand-in for the Datalogic scanner SDK (a device library no registry serves; no scanner here): only the members this app calls.
package com.datalogic.device;

/** Whether SDK errors are thrown as exceptions: none can occur here, so it changes nothing. */
public class ErrorManager {
    public static void enableExceptions(boolean enable) {
    }
}
