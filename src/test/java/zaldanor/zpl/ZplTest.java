/*
 * Checks the ZPL text that Zpl writes through an OutputStreamSocket: the x offset, the font
 * command, field escaping and the print quantity.
 */
package zaldanor.zpl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import zaldanor.conn.OutputStreamSocket;

public class ZplTest {

    @Test
    public void fieldsAreEscapedUnderFhUnlessTurnedOff() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Zpl zpl = new Zpl(new OutputStreamSocket(out));
        zpl.setSumX(20);
        zpl.start();
        // setSumX(20) adds 20 to x, so 10 becomes ^FO30. Under ^FH, the characters ^, _, ~ and
        // newline become _ followed by their hex code.
        zpl.text(10, 30, Zpl.Font.ZERO, 20, 19, "a^b_c~d\n");
        zpl.autoFormatHex = false;
        // With autoFormatHex off, no ^FH is emitted and $1.50 goes out as is, while x 0 still
        // becomes 20.
        zpl.text(0, 60, "$1.50");
        zpl.print(1);
        zpl.end();
        assertEquals("^XA^FO30,30^A0N,20,19^FH^FDa_5Eb_5Fc_7Ed_0A^FS^FO20,60^FD$1.50^FS^PQ1^XZ",
                out.toString("UTF-8"));
        // formatField needs no socket. The non-ASCII í passes through unchanged, and only ^ is
        // escaped.
        assertEquals("Día_5E", new Zpl(null).formatField("Día^"));
    }
}
