/*
 * Detail row under an inventory item. It is built from a saved item, then inserted or deleted one
 * at a time, and deleting the item also removes these rows through ON DELETE CASCADE.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;

/**
 * One description (e.g. a serial number) counted for an inventory item.
 */
public class InventarioConcepto {
    static final Dao<InventarioConcepto> DAO = new Dao<>(InventarioConcepto.class, "inventario_concepto");

    public long id;
    public long id_inventario_item;
    public String descripcion, concepto;
    public Date fecha_creacion = new Date();

    /**
     * Needed by Dao.query, which builds rows through a public no-argument constructor.
     */
    public InventarioConcepto() {
    }

    /**
     * The item must be saved already.
     */
    public InventarioConcepto(InventarioItem item) {
        id_inventario_item = item.id;
    }

    public void insert() {
        DAO.insert(this);
    }

    public void delete() {
        DAO.delete(this);
    }
}
