/*
 * Wraps an Apache Commons CSV parser so callers step through records with a cursor. A Builder
 * gathers the reader, delimiter, empty-line handling and header flag, and build() parses at once.
 * When the header flag is set and input is non-empty, the constructor consumes the first record,
 * and its cells, with BOM characters stripped, become the names used for lookups by name. Callers
 * must get true from next() before calling getRow() or get(), since both read the record next()
 * stored.
 */
package com.belviria.movil.movilpost.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import juno.io.IOUtils;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Clase leer un archivo csv e implementa
 * como un lector autoclose
 *
 */
public class CsvReader implements Closeable {

    /**
     * Charset used by Builder(InputStream) when the caller gives no encoding.
     */
    public static final Charset ENCODING = StandardCharsets.UTF_8;

    public final CSVParser csvParser;
    /**
     * The only iterator over the parser, shared by the constructor and next(), so a header record
     * consumed here is never returned as a data row.
     */
    public final Iterator<CSVRecord> iterator;

    /**
     * Header names in column order, so a name's position in this list is its index in each record;
     * empty when there is no header or the input is empty.
     */
    final List<String> columnNames;
    /**
     * Null until the first successful next(); after iteration ends it keeps the last record.
     */
    CSVRecord currentRow;

    private CsvReader(Builder builder) throws IOException {
        // Apart from delimiter and empty-line handling, quoting and other rules come from
        // CSVFormat.DEFAULT.
        csvParser = CSVFormat.DEFAULT.builder()
                .setDelimiter(builder.delimiter)
                .setIgnoreEmptyLines(builder.ignoreEmptyLines)
                .build()
                .parse(builder.reader);

        iterator = csvParser.iterator();

        // The hasNext() check lets an empty input with the header flag set produce empty
        // columnNames instead of failing on next().
        if (builder.withFirstRecordAsHeader && iterator.hasNext()) {
            CSVRecord header = iterator.next();

            columnNames = new ArrayList<>(header.size());

            for (String  column: header) {
                columnNames.add(cleanColumn(column));
            }
        } else {
            columnNames = new ArrayList<>();
        }
    }

    /**
     * Wraps the text in single quotes, e.g. abc becomes 'abc'.
     */
    private static String quote(String singleQuotedString) {
        return '\'' + singleQuotedString + '\'';
    }

    public static String cleanColumn(String column) {
        StringBuilder str = new StringBuilder(column.length());

        for (int i = 0; i < column.length(); i++) {
            char c = column.charAt(i);
            // omite el BOM (U+FEFF)
            if (c == 65279) {
                continue;
            }

            str.append(c);
        }

        return str.toString();
    }

    @Override
    public void close() throws IOException {
        // Closing the parser also closes the Reader the Builder supplied.
        IOUtils.closeQuietly(csvParser);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * Advances the cursor; on false, currentRow keeps its previous value.
     */
    public boolean next() {
        boolean hasNext = iterator.hasNext();

        if (hasNext) {
            currentRow = iterator.next();
        }

        return hasNext;
    }

    public List<String> getRow() {
        checkValuesNotNull();
        return currentRow.toList();
    }

    public String get(int columnIndex) {
        checkValuesNotNull();
        return currentRow.get(columnIndex);
    }

    /**
     * Uses the first matching header position; an unknown name yields null, which differs from an
     * empty cell "".
     */
    public String get(String columnName) {
        int index = columnNames.indexOf(columnName);
        return index == -1 ? null : get(index);
    }

    public boolean isMapped(String columnName) {
        return columnNames.contains(columnName);
    }

    private void checkValuesNotNull() {
        Objects.requireNonNull(currentRow, "Values cannot be null");
    }

    /**
     * Exact, case-sensitive matches; true only if every name is present, and true when no names
     * are given.
     */
    public static boolean hasColumns(List<String> columns, String... names) {
        for (String nombre : names) {
            if (!columns.contains(nombre))
                return false;
        }
        return true;
    }

    /**
     * The message lists every required name, not only the missing ones.
     */
    public static void validColumns(List<String> columns, String... names) throws Exception {
        if (!hasColumns(columns, names))
            throw new Exception("El CSV tiene que contener las siguientes columnas " + Arrays.toString(names));
    }

    /**
     * Defaults are a comma delimiter, skipping empty lines, and treating the first record as the
     * header.
     */
    public static class Builder {
        final Reader reader;

        String delimiter;
        boolean ignoreEmptyLines;
        boolean withFirstRecordAsHeader;

        public Builder(Reader reader) {
            this.reader = reader;

            this.delimiter = ",";
            this.ignoreEmptyLines = true;
            this.withFirstRecordAsHeader = true;
        }

        public Builder(InputStream inputStream, String encoding) throws IOException {
            this(new InputStreamReader(inputStream, encoding));
        }

        public Builder(InputStream inputStream) throws IOException {
            this(new InputStreamReader(inputStream, ENCODING));
        }

        /**
         * Opens a stream on the file that the CsvReader owns; close() on the reader releases it.
         */
        public Builder(File file, String encoding) throws IOException {
            this(new FileInputStream(file), encoding);
        }

        public Builder setDelimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        public Builder setIgnoreEmptyLines(boolean ignoreEmptyLines) {
            this.ignoreEmptyLines = ignoreEmptyLines;
            return this;
        }

        public Builder setFirstRecordAsHeader(boolean firstRecordAsHeader) {
            this.withFirstRecordAsHeader = firstRecordAsHeader;
            return this;
        }

        public CsvReader build() throws IOException {
            return new CsvReader(this);
        }
    }
}
