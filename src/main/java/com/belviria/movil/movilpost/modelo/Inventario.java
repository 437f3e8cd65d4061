/*
 * Inventory header that owns groups, which in turn own counted items. save writes the header, and
 * grupo finds or creates a named group under it. grupos and items read aggregated and
 * catalog-joined views, and existe checks that a folio is unique before saving.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A stock count, split into groups (one group when ctrl_grupo is off).
 */
public class Inventario {
    /**
     * Public, unlike the DAO fields of the other models; other classes use it to find and touch
     * inventories.
     */
    public static final Dao<Inventario> dao = new Dao<>(Inventario.class, "inventario");

    public long id;
    public String folio, descripcion;
    public boolean ctrl_grupo;
    /** Read by InventFolioAdapter's badge; inventories are not synced, so it stays false. */
    public transient boolean por_sync;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    /**
     * Inserts or updates; a new inventory gets its id.
     */
    public void save() {
        dao.save(this);
    }

    /**
     * Whether another inventory (id other than this one) has the folio.
     */
    public static boolean existe(long id, String folio) {
        // An unsaved inventory has id 0, which no row has, so every row is checked.
        return dao.count("folio = ? AND id <> ?", folio, id) > 0;
    }

    /**
     * The group with this name, created if new.
     */
    public InventarioGrupo grupo(String nombre) {
        // Call only after the inventory is saved. The new group references this id, and with
        // foreign keys on, an id of 0 makes the insert throw.
        InventarioGrupo g = InventarioGrupo.DAO.first("id_inventario = ? AND nombre = ?", id, nombre);
        if (g == null) {
            g = new InventarioGrupo();
            g.id_inventario = id;
            g.nombre = nombre;
            InventarioGrupo.DAO.insert(g);
        }
        return g;
    }

    public List<InventarioGrupo.View> grupos() {
        // The LEFT JOIN keeps empty groups, which get items 0 and total 0.0 from TOTAL; the rows
        // are sorted by group name.
        return Dao.query(InventarioGrupo.View.class, "SELECT g.*, COUNT(i.id) AS items, TOTAL(i.cantidad) AS total FROM inventario_grupo g"
                + " LEFT JOIN inventario_item i ON i.id_inventario_grupo = g.id WHERE g.id_inventario = ? GROUP BY g.id ORDER BY g.nombre", id);
    }

    /**
     * The items of every group.
     */
    public List<InventarioItem.View> items() {
        return InventarioItem.View.list("g.id_inventario = ?", id);
    }
}
