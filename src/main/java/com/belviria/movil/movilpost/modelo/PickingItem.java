/*
 * One codigo requested in a picking, with its requested quantity pl, the quantity es already
 * closed in partials and the quantity parcial counted since the last close. Saving goes through
 * the Dao and also touches the parent picking. Concepts hang off the item's id, and View reads the
 * same rows joined with the catalog by codigo.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A codigo to pick: pl requested, es closed in partials, parcial counted since the last close.
 */
public class PickingItem {
    static final Dao<PickingItem> DAO = new Dao<>(PickingItem.class, "picking_item");

    public long id;
    public long id_picking;
    public String codigo;
    public double pl, es, parcial;
    public boolean ctrl_serie;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public static Dao<PickingItem> dao() {
        return DAO;
    }

    public double escaneados() {
        // Total scanned so far: for example, es 4 and parcial 2 give 6.
        return es + parcial;
    }

    public void update() {
        // Unlike guardar, this does not touch the parent picking.
        DAO.update(this);
    }

    /**
     * Inserts or updates, and marks its picking as updated.
     */
    public void guardar() {
        DAO.save(this);
        // Runs after the save, so the picking is marked as changed whenever one of its items is
        // written.
        Picking.DAO.touch(id_picking);
    }

    public List<PickingConcepto> conceptos() {
        return PickingConcepto.DAO.list("id_picking_item = ? ORDER BY id", id);
    }

    /**
     * An item with its catalog data.
     */
    public static class View extends PickingItem {
        public String cat_desc, cat_ubica, cat_unidad, cat_obs;

        static List<View> list(String where, Object... args) {
            // where is pasted into the SQL as is and must name item columns with the i alias; args
            // fill its ? marks. Because of the LEFT JOIN, items with no catalog row keep null cat_
            // fields.
            return Dao.query(View.class, "SELECT i.*, p.descripcion AS cat_desc, p.ubicacion AS cat_ubica, p.unidad AS cat_unidad,"
                    + " p.observacion AS cat_obs FROM picking_item i" + Producto.join("i") + " WHERE " + where + " ORDER BY i.id", args);
        }
    }
}
