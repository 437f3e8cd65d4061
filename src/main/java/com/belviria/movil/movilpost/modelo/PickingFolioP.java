/*
 * Header row of a closed partial count of one picking, stored in picking_folio_p. Its movements
 * are the picking_movimiento_p rows that point back to its id.
 */
package com.belviria.movil.movilpost.modelo;

import java.util.Date;
import java.util.List;

/**
 * A closed partial count of a picking (see {@link Picking#cerrarParcial()}).
 */
public class PickingFolioP {
    static final Dao<PickingFolioP> DAO = new Dao<>(PickingFolioP.class, "picking_folio_p");

    public long id;
    public long id_picking;
    public Date fecha_creacion = new Date();

    public static Dao<PickingFolioP> dao() {
        return DAO;
    }

    public List<PickingMovimientoP> movimientos() {
        // Movements come back in ascending id order.
        return PickingMovimientoP.DAO.list("id_picking_folio_p = ? ORDER BY id", id);
    }
}
