/*
 * Counted item under an inventory group. guardar saves the item and passes the new
 * fecha_actualizacion on to its group and inventory, while update writes only the item. conceptos
 * lists its detail rows, and View joins catalog columns for display.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A counted codigo in an inventory group.
 */
public class InventarioItem {
    static final Dao<InventarioItem> DAO = new Dao<>(InventarioItem.class, "inventario_item");

    public long id;
    public long id_inventario_grupo;
    public String codigo;
    public double cantidad;
    public boolean ctrl_serie;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public void update() {
        // Writes only this row; the group and inventory keep their old fecha_actualizacion.
        DAO.update(this);
    }

    /**
     * Inserts or updates, and marks its group and inventory as updated.
     */
    public void guardar() {
        DAO.save(this);
        // Needs an existing group, because the inventory id comes from the group row; the item
        // itself stores only id_inventario_grupo.
        InventarioGrupo g = InventarioGrupo.DAO.find(id_inventario_grupo);
        InventarioGrupo.DAO.touch(g.id);
        Inventario.dao.touch(g.id_inventario);
    }

    public List<InventarioConcepto> conceptos() {
        // The ORDER BY works because Dao.list pastes the where text into the SQL.
        return InventarioConcepto.DAO.list("id_inventario_item = ? ORDER BY id", id);
    }

    /**
     * An item with its catalog data.
     */
    public static class View extends InventarioItem {
        public String cat_cod_int, cat_desc, cat_ubica, cat_unidad, cat_obs, cat_origen, cat_estado;

        static List<View> list(String where, Object... args) {
            // The where text is inserted as is and may refer to i (item) or g (group). The inner
            // join on inventario_grupo means every result has a group, and the cat_ aliases fill
            // the View fields.
            return Dao.query(View.class, "SELECT i.*, p.codigo_interno AS cat_cod_int, p.descripcion AS cat_desc,"
                    + " p.ubicacion AS cat_ubica, p.unidad AS cat_unidad, p.observacion AS cat_obs, p.origen AS cat_origen,"
                    + " p.estado AS cat_estado FROM inventario_item i JOIN inventario_grupo g ON g.id = i.id_inventario_grupo"
                    + Producto.join("i") + " WHERE " + where + " ORDER BY i.id", args);
        }
    }
}
