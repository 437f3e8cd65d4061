/*
 * Warehouse record stored through a shared Dao, with a query that lists its folios together with
 * their movement counts and totals.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A warehouse; its stock is the sum of the movements of its folios.
 */
public class Almacen {
    static final Dao<Almacen> DAO = new Dao<>(Almacen.class, "almacen");

    public long id;
    public String nombre, des = "";
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public static Dao<Almacen> dao() {
        return DAO;
    }

    /**
     * The folios of this almacen, newest first.
     */
    public List<AlmacenFolio.View> view_folios() {
        // GROUP BY f.id collapses the LEFT JOIN to one row per folio, so COUNT and TOTAL fill
        // View.items and View.cantidad.
        return Dao.query(AlmacenFolio.View.class, AlmacenFolio.View.SQL + " WHERE f.id_almacen = ? GROUP BY f.id ORDER BY f.id DESC", id);
    }
}
