/*
 * Stock per codigo is computed on the fly from almacen_movimiento rows and their folios rather
 * than stored. The shared SQL takes three parameters in order: the entry operation, the exit
 * operation and the almacen id. Every query that wraps it must pass these first, followed by its
 * own.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.List;

/**
 * Stock per codigo of an almacen: entries minus exits over all its folios. Exits by rompe-filas
 * (salidas_rf) are not kept by this app and stay 0.
 */
public class ProductoExistencia {

    /**
     * TOTAL yields 0.0 where no rows match, where SUM would give null, so existencias is always a
     * number. For example, entries of 10 and 3 with one exit of 4 give 13 - 4 - 0 = 9.
     */
    public static final String SQL = "SELECT *, entradas - salidas - salidas_rf AS existencias FROM (SELECT m.codigo,"
            + " p.descripcion AS cat_desc, TOTAL(CASE WHEN f.operacion = ? THEN m.cantidad END) AS entradas,"
            + " TOTAL(CASE WHEN f.operacion = ? THEN m.cantidad END) AS salidas, 0.0 AS salidas_rf"
            + " FROM almacen_movimiento m JOIN almacen_folio f ON f.id = m.id_almacen_folio" + Producto.join("m")
            + " WHERE f.id_almacen = ? GROUP BY m.codigo)";

    /**
     * One page of codes matching the query (codigo or description), ordered by codigo; empty past
     * the end.
     */
    public static List<View> list_view(long id_almacen, String query, int offset, int limit) {
        // A null query becomes %%, which matches every codigo.
        String q = "%" + (query == null ? "" : query) + "%";
        // Paging applies after grouping by codigo; for example, offset 20 with limit 20 returns
        // the third page of codes.
        return Dao.query(View.class, SQL + " WHERE codigo LIKE ? OR cat_desc LIKE ? ORDER BY codigo LIMIT ? OFFSET ?",
                AlmacenFolio.ENTRADA, AlmacenFolio.SALIDA, id_almacen, q, q, limit, offset);
    }

    /**
     * Totals of the whole almacen.
     */
    public static Cantidades cantidades(long id_almacen) {
        // COUNT(*) over the grouped rows counts the codigos that moved. get(0) is always present
        // because an aggregate without GROUP BY returns one row, even for an almacen with no
        // movements.
        return Dao.query(Cantidades.class, "SELECT COUNT(*) AS codigos, TOTAL(entradas) AS entradas, TOTAL(salidas) AS salidas,"
                + " TOTAL(salidas_rf) AS salidas_rf, TOTAL(existencias) AS existencias FROM (" + SQL + ")",
                AlmacenFolio.ENTRADA, AlmacenFolio.SALIDA, id_almacen).get(0);
    }

    /**
     * Stock of one codigo in the almacen, 0 when it never moved.
     */
    public static double existencia(long id_almacen, String codigo) {
        List<View> l = Dao.query(View.class, SQL + " WHERE codigo = ?", AlmacenFolio.ENTRADA, AlmacenFolio.SALIDA, id_almacen, codigo);
        // An empty result means the codigo never moved in this almacen.
        return l.isEmpty() ? 0 : l.get(0).existencias;
    }

    public static class View {
        public String codigo, cat_desc;
        public double entradas, salidas, salidas_rf, existencias;
    }

    public static class Cantidades {
        public int codigos;
        public double entradas, salidas, salidas_rf, existencias;
    }
}
