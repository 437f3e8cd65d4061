/*
 * Row of almacen_movimiento. AlmacenFolio creates these rows, adds quantities to them and reads
 * them back with the catalog description.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;

/**
 * A quantity of one codigo in a folio.
 */
public class AlmacenMovimiento {
    static final Dao<AlmacenMovimiento> DAO = new Dao<>(AlmacenMovimiento.class, "almacen_movimiento");

    public long id;
    public long id_almacen_folio;
    public String codigo;
    /**
     * Raised by AlmacenFolio.agregar rather than replaced.
     */
    public double cantidad;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();
    /** Catalog description; read, not stored. */
    public transient String nombre;
}
