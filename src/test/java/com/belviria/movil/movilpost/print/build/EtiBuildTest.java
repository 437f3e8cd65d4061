/*
 * Loads a small label template into EtiBuild, sets one fixed parameter, feeds a list of strings as
 * records and compares the text written through an in-memory socket stream. The init and finalize
 * sections run once. Header and footer run once per page, and the record section runs once per
 * record while its vertical position advances. The callback object supplies the record count and
 * fills the shared map before each section is rendered.
 */
package com.belviria.movil.movilpost.print.build;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import zaldanor.conn.OutputStreamSocket;

public class EtiBuildTest {
    /**
     * The header shows the page number over the page count and the t parameter. The footer shows
     * %_y% as the position after the page's last record: 25 after two records from 5, 15 after
     * one, and 5 on an empty page.
     */
    static final String ETI = "@init\nI\n@end\n@header\nH%_page_number%/%_page_size% %t%\n@end\n"
            + "@record 5, 10, 2\nR%_y% substr(%c%,1)\n@end\n@footer\nF%_y%\n@end\n@finalize\nZ\n@end\n";

    /**
     * Builds a fresh EtiBuild on every call, so the two runs in the test share no page state.
     */
    static String print(List<String> records) throws Exception {
        EtiBuild eti = EtiBuild.of(new ByteArrayInputStream(ETI.getBytes(StandardCharsets.UTF_8)));
        HashMap<String, Object> params = new HashMap<>();
        params.put("t", "T");
        eti.setParams(params);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        eti.print(new EtiBuild.It() {
            public int size() { return records.size(); }
            public void header(Map<String, Object> m) { }
            // Records are pulled by index from 0 to size()-1. Each one stores its text under c,
            // which the record line reads through %c%.
            public void record(Map<String, Object> m, int i) { m.put("c", records.get(i)); }
            public void footer(Map<String, Object> m) { }
        }, new OutputStreamSocket(out));
        return out.toString("UTF-8");
    }

    @Test
    public void pagesRecordsAsTheTemplateSays() throws Exception {
        // Two records a page, y from 5 by 10; substr(text,1) keeps the text to its end.
        assertEquals("I\nH1/2 T\nR5 bcd\nR15 fgh\nF25\nH2/2 T\nR5 jkl\nF15\nZ\n",
                print(Arrays.asList("abcd", "efgh", "ijkl")));
        // No records: still one header and one footer.
        assertEquals("I\nH1/0 T\nF5\nZ\n", print(Arrays.asList()));
    }
}
