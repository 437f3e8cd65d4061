/*
 * A record of one description and concept attached to a picking item, stored in the
 * picking_concepto table through a shared Dao that insert and delete call directly.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;

/**
 * One description (e.g. a serial number) counted for a picking item.
 */
public class PickingConcepto {
    static final Dao<PickingConcepto> DAO = new Dao<>(PickingConcepto.class, "picking_concepto");

    public long id;
    public long id_picking_item;
    public String descripcion, concepto;
    public Date fecha_creacion = new Date();

    public PickingConcepto() {
    }

    /**
     * The item must be saved already.
     */
    public PickingConcepto(PickingItem item) {
        // Only the item's id is copied, so later changes to the item object are not seen here.
        id_picking_item = item.id;
    }

    public void insert() {
        DAO.insert(this);
    }

    public void delete() {
        DAO.delete(this);
    }
}
