/*
 * Parses a label template made of @init, @header, @record, @footer and @finalize sections, each
 * closed by @end, and prints a list of records through a PrinterSocket. Each section is compiled
 * by replacing %name% placeholders from a map and evaluating substr(...) calls line by line.
 * print() handles paging: the It callback fills header and footer values for each page and record
 * values for each index, and the builder adds its own counters under names starting with an
 * underscore. Records per page and the y step come from the @record line's parameters.
 */
package com.belviria.movil.movilpost.print;

import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import juno.io.IOUtils;
import juno.text.Texts;
import juno.util.Collect;
import juno.util.Convert;
import juno.util.Util;

import zaldanor.conn.PrinterSocket;

public class EtiBuild {

    private final Map<String, Object> mParams = new HashMap<>();
    private final Map<String, Object> mRecord = new HashMap<>();

    /**
     * Callback that supplies the data: header and footer receive the shared page map, and record
     * receives the per-record map for index i.
     */
    public interface It {
        int size();

        void header(Map<String, Object> params); // [page, pages]
        void footer(Map<String, Object> params); // [page, pages]

        // i, comienza en 0, y termina en size -1
        void record(Map<String, Object> records, int i);
    }

    public static class SInit extends Struct {
        public SInit(String content) {
            super("@init", content);
        }
    }

    public static class SFinalize extends Struct {
        public SFinalize(String content) {
            super("@finalize", content);
        }
    }

    public static class SRecord extends Struct {
        public SRecord(String content) {
            super("@record", content);
            // start is the first y of each page, sum the y step per record, and limit the records
            // per page. Example: @record 20, 10, 200 gives y values 20, 30, 40 and so on, with 200
            // records per page.
            start = 0 < params.size() ? Convert.toInt(params.get(0)) : 0;
            sum = 1 < params.size() ? Convert.toInt(params.get(1)) : 1;
            limit = 2 < params.size() ? Convert.toInt(params.get(2)) : 1;
        }

        public final int start, sum, limit;
    }

    public static class SHeader extends Struct {
        public SHeader(String content) {
            super("@header", content);
        }
    }

    public static class SFooter extends Struct {
        public SFooter(String content) {
            super("@footer", content);
        }
    }

    public abstract static class Struct {
        /**
         * A null content comes from a missing section and leaves params empty and content null, so
         * compileVars yields an empty string.
         */
        public Struct(String name, String content) {
            this.name = name;
            if (content == null) {
                return;
            }
            StringBuilder comp = new StringBuilder();
            List<String> list = Texts.splitNonRegex(content, "\n", false);
            for (int i = 0; i < list.size(); i++) {
                String line = list.get(i);
                // The first line holds the section tag and its parameters; the remaining lines
                // form the body, joined without a leading newline.
                if (i == 0) {
                    params.addAll(getParams(line, name));
                } else {
                    if (i > 1) comp.append("\n");
                    comp.append(line);
                }
            }
            this.content = comp.toString();
        }

        public String compileVars(Map<String, Object> params) {
            String compile = this.content;
            if (compile == null) {
                return "";
            }
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Each key replaces every occurrence of its token, and placeholders with no
                // matching key stay as written.
                compile = compile.replace("%" + entry.getKey() + "%", Convert.toString(entry.getValue()));
            }
            return compile;
        }

        public String compile(Map<String, Object> params) {
            List<String> list = Texts.splitNonRegex(compileVars(params), "\n", false);
            for (int i = 0; i < list.size(); i++) {
                String line = list.get(i);
                // Only lines that contain substr( followed later by ) are evaluated.
                if (substrWith(line, "substr(", ")")) {
                    line = new Def.SubStr(line).compile();
                }
                list.set(i, line);
            }
            return Collect.joinToStr(list, "\n");
        }

        @Override
        public String toString() {
            return "Struct{" +
                    "name='" + name + '\'' +
                    ", params=" + params +
                    ", content='" + content + '\'' +
                    '}';
        }

        public final String name;
        public final List<String> params = new ArrayList<>();
        public String content;
    }

    public abstract static class Def {
        public Def(String name, String line) {
            this.name = name;
            this.line = line;
            // content runs from substr( up to, but not including, the first ) after it. Example:
            // TEXT 1,1,substr(ABCDEF,1,3) gives params ABCDEF, 1 and 3; execute returns BC, and
            // compile rewrites the line to TEXT 1,1,BC.
            this.content = substr(line, name + "(", ")");
            this.params = getParams(this.content, name + "(");
        }

        public String compile() {
            String result = execute();
            return line.replace(content + ")", result);
        }

        public abstract String execute();

        @Override
        public String toString() {
            return "Def{" +
                    "name='" + name + '\'' +
                    ", params=" + params +
                    ", line='" + line + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }

        public final String name;
        public final List<String> params;
        public final String line;
        public final String content;

        public static class SubStr extends Def {
            public SubStr(String line) {
                super("substr", line);
            }

            public String substr(String str, int min, int max) {
                if (Util.isEmpty(str)) {
                    return str;
                }
                int last = str.length();
                // A max of -1 means up to the end, and a larger max is clamped to the length.
                int len = Math.min(max == -1 ? last : max, last);
                return str.substring(min, len);
            }

            @Override
            public String execute() {
                // Missing arguments default to an empty string, a start of 0 and an end of -1.
                return substr(params.size() > 0 ? params.get(0) : "",
                        1 < params.size() ? Convert.toInt(params.get(1)) : 0,
                        2 < params.size() ? Convert.toInt(params.get(2)) : -1);
            }
        }
    }


    // TEXT 1, 20, %y%, 0, 1, 1, "Etiqueta %i%"
    int y;
    // 0, 1, 2, 3, 4, 5 ...
    int i;
    /**
     * Records written on the current page; 0 means a new page begins.
     */
    int row;
    // 1, 2, 3, 4, 5, 6
    int page_number;
    /**
     * Number of pages, computed in reset().
     */
    int page_size;

    /**
     * The result starts at begin itself and stops before the first end found from there; it is
     * null when either is missing.
     */
    static public String substr(String line, String begin, String end) {
        int i = line.indexOf(begin);
        if (i == -1) {
            return null;
        }
        int j = line.indexOf(end, i);
        if (j == -1) {
            return null;
        }
        return line.substring(i, j);
    }

    static public boolean substrWith(String line, String begin, String end) {
        int i = line.indexOf(begin);
        if (i == -1) {
            return false;
        }
        int j = line.indexOf(end, i);
        return j != -1;
    }

    private static List<String> getParams(String content, String begin) {
        content = content.replace(begin, "");
        List<String> params = Texts.splitNonRegex(content, ",", false);
        for (int j = 0; j < params.size(); j++) {
            params.set(j, params.get(j).trim());
        }
        return params;
    }

    public SInit sInit;
    public SHeader sHeader;
    public SRecord sRecord;
    public SFooter sFooter;
    public SFinalize sFinalize;

    public EtiBuild(InputStream in) throws Exception {
        // Each section runs from the first occurrence of its tag to the next @end; a section that
        // is absent compiles to nothing.
        String content = new String(IOUtils.toCharArray(in));
        sInit = new SInit(substr(content, "@init", "@end"));
        sHeader = new SHeader(substr(content, "@header", "@end"));
        sRecord = new SRecord(substr(content, "@record", "@end"));
        sFooter = new SFooter(substr(content, "@footer", "@end"));
        sFinalize = new SFinalize(substr(content, "@finalize", "@end"));
    }

    private void reset(It it) {
        y = sRecord.start;
        i = 0;
        row = 0;
        page_number = 1;
        // Example: 450 records with a limit of 200 gives 3 pages.
        page_size = (int) Math.ceil((double) it.size() / sRecord.limit);
    }

    /**
     * Exposes the counters to templates as %_y%, %_i%, %_row%, %_page_number% and %_page_size%.
     */
    private void fill(Map<String, Object> params) {
        params.put("_y", y);
        params.put("_i", i);
        params.put("_row", row);
        params.put("_page_number", page_number);
        params.put("_page_size", page_size);
    }

    /**
     * Synchronized because the counters are instance fields. mParams and mRecord are not cleared
     * between records or calls, so keys from earlier records stay until they are overwritten.
     */
    public synchronized void print(It it, PrinterSocket s) throws Exception {
        s.writeString(sInit.compile(mParams));
        reset(it);
        while (true) {
            // Each page starts by resetting y and writing the header.
            if (row == 0) {
                y = sRecord.start;
                fill(mParams);
                it.header(mParams);
                s.writeString(sHeader.compile(mParams));
            }
            if (i < it.size()) {
                fill(mRecord);
                it.record(mRecord, i);
                s.writeString(sRecord.compile(mRecord));
                y += sRecord.sum;
                row++;
            }
            // Closes the page when it is full or after the last record. Trace with 3 records and a
            // limit of 2: header, record 0, record 1, footer; then header, record 2, footer. With
            // no records, one header and one footer are still written, since i >= -1 holds.
            if (row >= sRecord.limit || i >= it.size() - 1) {
                fill(mParams);
                it.footer(mParams);
                s.writeString(sFooter.compile(mParams));
                row = 0;
                page_number++;
            }
            if (++i >= it.size()) {
                break;
            }
        }
        s.writeString(sFinalize.compile(mParams));
    }

    /**
     * Returns the live map, so the caller's changes reach the next print.
     */
    public Map<String, Object> getParams() {
        return mParams;
    }

    public void setParams(HashMap<String, Object> s) {
        mParams.clear();
        mParams.putAll(s);
    }

    /**
     * Closes the stream once parsing ends, even if parsing fails.
     */
    public static EtiBuild of(InputStream in) throws Exception {
        try (InputStream input = in) {
            return new EtiBuild(input);
        }
    }

    @Override
    public String toString() {
        return "" +
                sInit + sHeader + sRecord + sFooter
        ;
    }

    public static void main(String... args) throws Exception {
        // Parses a sample template and prints the parsed sections.
        EtiBuild conf = EtiBuild.of(new StringBufferInputStream(
                "@init\n" +
                "SIZE 51mm,25mm\n" +
                "GAP 3mm,0mm\n" +
                "@end\n" +
                "\n" +
                "@header\n" +
                "TEXT 1, 10, \"A.FNT\", 0, 1, 2, %folio%\n" +
                "@end\n" +
                "\n" +
                "@record 20, 10, 200\n" +
                "TEXT 1, %y%, \"A.FNT\", 0, 1, 2, %codigo%\n" +
                "@end\n" +
                "\n" +
                "@footer\n" +
                "PRINT 1,1\n" +
                "@end\n" +
                "\n" +
                "\n"
        ));
        System.out.println(conf);
    }
}
