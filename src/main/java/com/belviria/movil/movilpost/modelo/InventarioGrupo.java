/*
 * Group row of an inventory, with lookups for its parent and its items. Items come as
 * InventarioItem.View, so their catalog data comes along.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A group of an inventory, holding its counted items.
 */
public class InventarioGrupo {
    static final Dao<InventarioGrupo> DAO = new Dao<>(InventarioGrupo.class, "inventario_grupo");

    public long id;
    public long id_inventario;
    public String nombre;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public static InventarioGrupo obtenerPorId(long id) {
        return DAO.find(id);
    }

    public Inventario inventario() {
        return Inventario.dao.find(id_inventario);
    }

    public List<InventarioItem.View> items() {
        return InventarioItem.View.list("i.id_inventario_grupo = ?", id);
    }

    /**
     * The item of that codigo in this group, or null.
     */
    public InventarioItem.View itemViewPorCodigo(String codigo) {
        // Rows come ordered by i.id, so if a codigo appears twice the earliest item is returned.
        List<InventarioItem.View> l = InventarioItem.View.list("i.id_inventario_grupo = ? AND i.codigo = ?", id, codigo);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * A group with its number of items and total quantity.
     */
    public static class View extends InventarioGrupo {
        /**
         * Filled only by Inventario.grupos through its items and total aliases. These fields are
         * never written, since the Dao writes InventarioGrupo fields only.
         */
        public int items;
        public double total;
    }
}
