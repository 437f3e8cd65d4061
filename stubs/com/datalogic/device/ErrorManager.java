// Stand-in for the Datalogic scanner SDK (a device library no registry serves; no scanner here): only the members this app calls.
package com.datalogic.device;

/** Whether SDK errors are thrown as exceptions (they cannot occur here). */
public class ErrorManager {
    private static boolean exceptions;

    public static void enableExceptions(boolean enable) {
        exceptions = enable;
    }
}
