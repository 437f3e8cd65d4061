/*
 * Runs EtiBuild.main with System.out redirected into a UTF-8 buffer, then checks that the printout
 * lists the parsed init, record and footer sections with their names, numeric parameters and body
 * text.
 */
package com.belviria.movil.movilpost.print;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EtiBuildTest {
    @Test
    public void mainPrintsTheParsedSections() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on and the charset matches the decoding below. The finally block puts the
        // real stdout back even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            EtiBuild.main();
        } finally {
            System.setOut(stdout);
        }
        String s = out.toString("UTF-8");
        assertTrue(s, s.contains("name='@init', params=[], content='SIZE 51mm,25mm\nGAP 3mm,0mm\n'"));
        assertTrue(s, s.contains("name='@record', params=[20, 10, 200], content='TEXT 1, %y%, \"A.FNT\", 0, 1, 2, %codigo%\n'"));
        assertTrue(s, s.contains("name='@footer', params=[], content='PRINT 1,1\n'"));
    }
}
