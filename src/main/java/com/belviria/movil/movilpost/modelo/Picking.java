/*
 * Picking order with its items and the closing of partial counts. items and itemViewPorCodigo read
 * catalog-joined item views. cerrarParcial turns the pending parcial quantities into a
 * PickingFolioP, with one PickingMovimientoP per item, inside one transaction. View.listSemaforos
 * sums requested and scanned quantities for list display.
 */
package com.belviria.movil.movilpost.modelo;

import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;

import java.util.Date;
import java.util.List;

/**
 * An order to pick for a client. Each item has its requested quantity (pl), the quantity already
 * closed in partials (es) and the current partial count (parcial).
 */
public class Picking {
    static final Dao<Picking> DAO = new Dao<>(Picking.class, "picking");

    public long id;
    public String folio, cliente;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public static Dao<Picking> dao() {
        return DAO;
    }

    /**
     * Whether another picking (id other than this one) has the folio.
     */
    public static boolean existe(long id, String folio) {
        // Excluding its own id lets a saved picking keep its folio; an unsaved picking (id 0) is
        // checked against all rows.
        return DAO.count("folio = ? AND id <> ?", folio, id) > 0;
    }

    public List<PickingItem.View> items() {
        return PickingItem.View.list("i.id_picking = ?", id);
    }

    /**
     * The item of that codigo in this picking, or null.
     */
    public PickingItem.View itemViewPorCodigo(String codigo) {
        List<PickingItem.View> l = PickingItem.View.list("i.id_picking = ? AND i.codigo = ?", id, codigo);
        // The earliest item by id is returned if the codigo repeats.
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Closes the current partial count: a new PickingFolioP gets one movement per item with a
     * parcial, which moves into es. Null when no item has a parcial.
     */
    public PickingFolioP cerrarParcial() {
        // Read before the transaction starts; negative parcial values also count as pending.
        List<PickingItem> items = PickingItem.DAO.list("id_picking = ? AND parcial <> 0 ORDER BY id", id);
        if (items.isEmpty()) return null;
        SQLiteDatabase db = DB.openWrite();
        // The folio, the movements and the item updates all go through the shared connection, so
        // they commit together or not at all.
        db.beginTransaction();
        try {
            PickingFolioP folioP = new PickingFolioP();
            folioP.id_picking = id;
            PickingFolioP.DAO.insert(folioP);
            for (PickingItem item : items) {
                PickingMovimientoP m = new PickingMovimientoP();
                m.id_picking_folio_p = folioP.id;
                m.codigo = item.codigo;
                m.cantidad = item.parcial;
                PickingMovimientoP.DAO.insert(m);
                // Example: pl 10, es 4 and parcial 3 give a movement of 3, then es 7 and parcial
                // 0.
                item.es += item.parcial;
                item.parcial = 0;
                item.update();
            }
            DAO.touch(id);
            // Only marks success; the commit happens in endTransaction in the finally block. An
            // exception skips this line, so everything rolls back.
            db.setTransactionSuccessful();
            return folioP;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A picking with the sums of its items, for the traffic-light icon.
     */
    public static class View extends Picking {
        public double pl, escaneados;

        /**
         * Pickings whose folio or client contains the query (all when null), latest updated first.
         */
        public static List<View> listSemaforos(String query) {
            // The query "12" becomes "%12%"; any % or _ in the query also acts as a LIKE wildcard.
            String q = "%" + (query == null ? "" : query) + "%";
            // escaneados adds what is closed and what is pending (es + parcial). The LEFT JOIN and
            // TOTAL give 0.0 for pickings without items. The order uses fecha_actualizacion, which
            // cerrarParcial and every save refresh.
            return Dao.query(View.class, "SELECT k.*, TOTAL(i.pl) AS pl, TOTAL(i.es + i.parcial) AS escaneados FROM picking k"
                    + " LEFT JOIN picking_item i ON i.id_picking = k.id WHERE k.folio LIKE ? OR k.cliente LIKE ?"
                    + " GROUP BY k.id ORDER BY k.fecha_actualizacion DESC", q, q);
        }
    }
}
