/*
 * One codigo and its quantity in a partial count, stored in picking_movimiento_p and linked to its
 * folio by id_picking_folio_p.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;

/**
 * The quantity of one codigo in a closed partial count.
 */
public class PickingMovimientoP {
    static final Dao<PickingMovimientoP> DAO = new Dao<>(PickingMovimientoP.class, "picking_movimiento_p");

    public long id;
    public long id_picking_folio_p;
    public String codigo;
    public double cantidad;
    public Date fecha_creacion = new Date();
}
