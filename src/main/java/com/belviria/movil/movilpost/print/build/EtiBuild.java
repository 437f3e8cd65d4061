/*
 * Turns a sectioned label template into printer output. The constructor cuts the text into @init,
 * @header, @record, @footer and @finalize sections, each parsed by Struct. print then walks a
 * caller-supplied It list and writes each compiled section to a PrinterSocket. Paging state lives
 * in instance fields: reset sets it at the start of every print, and fill copies it into a
 * variable map before a section is compiled. Init, header, footer and finalize share mParams, so
 * values a header or footer callback writes stay visible to later sections, while records use
 * their own map.
 */
package com.belviria.movil.movilpost.print.build;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.HashMap;
import java.util.Map;

import juno.io.IOUtils;

import zaldanor.conn.PrinterSocket;

public class EtiBuild {

    /**
     * Variables for init, header, footer and finalize; setParams replaces its contents and
     * getParams returns this same map object.
     */
    private final Map<String, Object> mParams = new HashMap<>();
    /**
     * Variables for the record section; it is never cleared, so a key set for one record keeps its
     * value for the next unless the callback overwrites it.
     */
    private final Map<String, Object> mRecord = new HashMap<>();

    int index, row, page_number, page_size;
    int yPos;
    public Struct.Init sInit;
    public Struct.Header sHeader;
    public Struct.Record sRecord;
    public Struct.Footer sFooter;
    public Struct.Finalize sFinalize;

    public EtiBuild(InputStream stream) throws Exception {
        String source = new String(IOUtils.readCharArray(stream));
        sInit = new Struct.Init(Struct.substr(source, "@init", "@end"));
        sHeader = new Struct.Header(Struct.substr(source, "@header", "@end"));
        sRecord = new Struct.Record(Struct.substr(source, "@record", "@end"));
        sFooter = new Struct.Footer(Struct.substr(source, "@footer", "@end"));
        sFinalize = new Struct.Finalize(Struct.substr(source, "@finalize", "@end"));
    }

    private void reset(It it) {
        yPos = sRecord.start;
        index = row = 0;
        page_number = 1;
        // Pages needed for the list, e.g. 25 items with a limit of 10 give ceil(2.5) = 3.
        page_size = (int) Math.ceil(it.size() / (double) sRecord.limit);
    }

    private void fill(Map<String, Object> params) {
        params.put("_y", yPos);
        params.put("_i", index);
        params.put("_row", row);
        params.put("_page_number", page_number);
        params.put("_page_size", page_size);
    }

    /**
     * Output order is init, then per page a header, up to limit records and a footer, then
     * finalize. The do-while runs at least once, so an empty list still prints one header and one
     * footer. With 3 items and a limit of 2: header, record 0, record 1, footer (row reaches 2),
     * header, record 2, footer (last index).
     */
    public synchronized void print(It it, PrinterSocket socket) throws Exception {
        // Imprimir inicio
        socket.writeString(sInit.compile(mParams));

        reset(it);
        do {
            // Ocurre al inicio de cada pagina
            if (row == 0) {
                // imprimir encabecezado
                yPos = sRecord.start;
                fill(mParams);
                it.header(mParams);
                socket.writeString(sHeader.compile(mParams));
            }

            // Ocurre si tienes contenido en la lista
            if (index < it.size()) {
                // Imprimir registro
                fill(mRecord);
                // fill runs first, so the callback sees the current _y, _i and _row and may
                // overwrite them.
                it.record(mRecord, index);
                socket.writeString(sRecord.compile(mRecord));
                yPos += sRecord.sum;
                row++;
            }

            // Ocurre al limite de la pagina o Si es el ultimo item
            if (row >= sRecord.limit || index >= it.size() - 1) {
                // Imprimir pie pagina
                fill(mParams);
                it.footer(mParams);
                socket.writeString(sFooter.compile(mParams));
                row = 0;
                page_number++;
            }
        } while (++index < it.size());

        // Imprimir final
        socket.writeString(sFinalize.compile(mParams));
    }

    public void setParams(HashMap<String, Object> map) {
        mParams.clear();
        mParams.putAll(map);
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    // Factory Method constructor
    public static EtiBuild of(InputStream stream) throws Exception {
        // The stream is closed once the template has been read, including when parsing throws.
        try (InputStream input = stream) {
            return new EtiBuild(stream);
        }
    }

    public interface It {

        int size();

        void header(Map<String, Object> m);

        void record(Map<String, Object> m, int i);

        void footer(Map<String, Object> m);
    }

    @Override
    public String toString() {
        return "" + sInit + sHeader + sRecord + sFooter;
    }

    // Test
    public static void main(String... args) throws Exception {
        EtiBuild etiquetas = EtiBuild.of(
                new StringBufferInputStream("@init\n" +
                        "SIZE 51mm,25mm\n" +
                        "GAP 3mm,0mm\n" +
                        "@end\n\n" +

                        "@header\n" +
                        "TEXT 1, 10, \"A.FNT\", 0, 1, 2, %folio%\n" +
                        "@end\n\n" +

                        "@record 20, 10, 200\n" +
                        "TEXT 1, %y%, \"A.FNT\", 0, 1, 2, %codigo%\n" +
                        "@end\n\n" +

                        "@footer\n" +
                        "PRINT 1,1\n" +
                        "@end\n\n\n"
                )
        );

        System.out.println(etiquetas);
    }
}
