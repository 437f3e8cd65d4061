/*
 * Builds the CSV reports as ReportIt objects that hold a file name, an SQL query and its
 * arguments; no query runs until the file is generated. Each factory method picks a query over the
 * almacen or picking tables and joins the catalog by codigo for descriptions. Csv then turns the
 * result into a file whose header row is the column aliases. Dates are stored as epoch
 * milliseconds and formatted in SQL as local date and time.
 */
package com.belviria.movil.movilpost.reporte;

import android.database.Cursor;

import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.ProductoExistencia;
import com.belviria.movil.movilpost.reporte.internal.ReportIt;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The CSV reports sent by email: one row per result row, headed by the column names.
 */
public final class ReportesCsv {

    /**
     * Shared by both movimientos reports, which append their own WHERE and ORDER BY. Dividing by
     * 1000 turns milliseconds into the seconds that unixepoch expects. The LEFT JOINs keep
     * movements whose user or product row is missing, with empty columns.
     */
    private static final String MOVIMIENTOS = "SELECT f.id AS FOLIO, f.operacion AS OPERACION,"
            + " datetime(f.fecha_creacion / 1000, 'unixepoch', 'localtime') AS FECHA, u.username AS USUARIO,"
            + " f.id_dispositivo AS DISPOSITIVO, m.codigo AS CODIGO, p.descripcion AS DESCRIPCION, m.cantidad AS CANTIDAD"
            + " FROM almacen_movimiento m JOIN almacen_folio f ON f.id = m.id_almacen_folio"
            + " LEFT JOIN usuario u ON u.id = f.id_usuario" + Producto.join("m");

    private ReportesCsv() {
    }

    /**
     * Stock per codigo of the almacen.
     */
    public static ReportIt existencias(Almacen almacen) {
        // The aliases become the CSV header. The three arguments are the ones
        // ProductoExistencia.SQL expects, in its order.
        return new Csv("Existencias " + almacen.nombre + ".csv", "SELECT codigo AS CODIGO, cat_desc AS DESCRIPCION,"
                + " entradas AS ENTRADAS, salidas AS SALIDAS, existencias AS EXISTENCIAS FROM (" + ProductoExistencia.SQL
                + ") ORDER BY codigo", AlmacenFolio.ENTRADA, AlmacenFolio.SALIDA, almacen.id);
    }

    /**
     * Every movement of every folio of the almacen.
     */
    public static ReportIt movimientos(Almacen almacen) {
        return new Csv("Movimientos " + almacen.nombre + ".csv", MOVIMIENTOS + " WHERE f.id_almacen = ? ORDER BY f.id, m.id", almacen.id);
    }

    public static ReportIt movimientos(AlmacenFolio folio) {
        return new Csv("Movimientos folio " + folio.id + ".csv", MOVIMIENTOS + " WHERE f.id = ? ORDER BY m.id", folio.id);
    }

    /**
     * One row per codigo of each picking: requested, scanned and missing.
     */
    public static ReportIt pickAgrupado() {
        // Grouping by picking and codigo merges items of the same codigo. For example, pl 10 and
        // 5, with es and parcial adding up to 8 across both, give PL 15, ESCANEADOS 8 and
        // DIFERENCIA 7.
        return new Csv("Picking agrupado.csv", "SELECT k.folio AS FOLIO, k.cliente AS CLIENTE, i.codigo AS CODIGO,"
                + " p.descripcion AS DESCRIPCION, SUM(i.pl) AS PL, SUM(i.es + i.parcial) AS ESCANEADOS,"
                + " SUM(i.pl - i.es - i.parcial) AS DIFERENCIA FROM picking k JOIN picking_item i ON i.id_picking = k.id"
                + Producto.join("i") + " GROUP BY k.id, i.codigo ORDER BY k.folio, i.codigo");
    }

    /**
     * One row per item of each picking, and per concept when the item has concepts.
     */
    public static ReportIt pickDetallado() {
        // The LEFT JOIN gives one row per concept, repeating the item's quantities on each, and
        // keeps an item without concepts as a single row with empty concept columns.
        return new Csv("Picking detallado.csv", "SELECT k.folio AS FOLIO, k.cliente AS CLIENTE, i.codigo AS CODIGO,"
                + " p.descripcion AS DESCRIPCION, i.pl AS PL, i.es AS ES, i.parcial AS PARCIAL, c.concepto AS CONCEPTO,"
                + " c.descripcion AS CONCEPTO_DESC, datetime(i.fecha_actualizacion / 1000, 'unixepoch', 'localtime') AS FECHA"
                + " FROM picking k JOIN picking_item i ON i.id_picking = k.id LEFT JOIN picking_concepto c ON c.id_picking_item = i.id"
                + Producto.join("i") + " ORDER BY k.folio, i.id, c.id");
    }

    /**
     * The movements of every closed partial count.
     */
    public static ReportIt pickMovimientosP() {
        return new Csv("Picking parciales.csv", "SELECT k.folio AS FOLIO, k.cliente AS CLIENTE, f.id AS PARCIAL,"
                + " datetime(f.fecha_creacion / 1000, 'unixepoch', 'localtime') AS FECHA, m.codigo AS CODIGO,"
                + " p.descripcion AS DESCRIPCION, m.cantidad AS CANTIDAD FROM picking_movimiento_p m"
                + " JOIN picking_folio_p f ON f.id = m.id_picking_folio_p JOIN picking k ON k.id = f.id_picking"
                + Producto.join("m") + " ORDER BY k.folio, f.id, m.id");
    }

    static class Csv extends ReportIt {

        Csv(String nombre, String sql, Object... args) {
            super(nombre);
            this.sql = sql;
            this.args = args;
        }

        /**
         * Written straight from the cursor, so the query runs once.
         */
        @Override
        public File generarArchivo() throws IOException {
            // Returns the file that toFile writes.
            return toFile();
        }

        @Override
        public File toFile() throws IOException {
            File file = crearTemp();
            // The try block closes both the cursor and the printer, which flushes the file before
            // it is returned.
            try (Cursor c = executeQuery();
                 CSVPrinter out = new CSVPrinter(new FileWriter(file), CSVFormat.DEFAULT.builder().setHeader(c.getColumnNames()).get())) {
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // Every column is read as text, and null columns print as empty fields.
                        out.print(c.getString(i));
                    }
                    out.println();
                }
            }
            return file;
        }
    }
}
