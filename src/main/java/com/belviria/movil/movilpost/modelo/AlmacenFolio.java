/*
 * Records stock folios of a warehouse and their movements. crear inserts a folio stamped with the
 * session user and the device id. agregar adds quantities per codigo into movements and refreshes
 * the folio's fecha_actualizacion. movimientos reads the movements back with catalog names, and
 * the nested View adds aggregates for list display.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.utils.Formato;

import java.util.Date;
import java.util.List;

/**
 * One entry ("Entrada") or exit ("Salida") of stock, made of movements.
 */
public class AlmacenFolio {
    /**
     * The two values stored in operacion.
     */
    public static final String ENTRADA = "Entrada", SALIDA = "Salida";
    static final Dao<AlmacenFolio> DAO = new Dao<>(AlmacenFolio.class, "almacen_folio");

    public long id;
    public long id_almacen;
    public String operacion;
    public long id_usuario;
    public String id_dispositivo;
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();

    public static Dao<AlmacenFolio> dao() {
        return DAO;
    }

    /**
     * A new, saved folio of the session user on this device.
     */
    public static AlmacenFolio crear(long id_almacen, String operacion) {
        AlmacenFolio f = new AlmacenFolio();
        f.id_almacen = id_almacen;
        f.operacion = operacion;
        f.id_usuario = Usuario.session().id;
        f.id_dispositivo = Regedit.get().deviceId("");
        // insert fills f.id, so the returned folio can receive movements at once.
        DAO.insert(f);
        return f;
    }

    /**
     * Adds the quantity to this folio's movement of that codigo, or adds the movement.
     */
    public AlmacenMovimiento agregar(String codigo, double cantidad) {
        // Keeps at most one movement per codigo per folio: adding "A" with 2 and then with 3
        // leaves a single row with cantidad 5.
        AlmacenMovimiento m = AlmacenMovimiento.DAO.first("id_almacen_folio = ? AND codigo = ?", id, codigo);
        if (m == null) {
            m = new AlmacenMovimiento();
            m.id_almacen_folio = id;
            m.codigo = codigo;
        }
        // A new movement starts at 0, so the first call stores the given quantity. A negative
        // quantity subtracts, and the row stays even when it reaches 0.
        m.cantidad += cantidad;
        AlmacenMovimiento.DAO.save(m);
        // Touches the folio so its fecha_actualizacion moves, even though only a child row
        // changed.
        DAO.touch(id);
        return m;
    }

    /**
     * Every movement in capture order, nombre taken from the catalog.
     */
    public List<AlmacenMovimiento> movimientos() {
        // The alias nombre fills the transient field; Dao.query reads such fields, but Dao never
        // writes them.
        return Dao.query(AlmacenMovimiento.class, "SELECT m.*, p.descripcion AS nombre FROM almacen_movimiento m"
                + Producto.join("m") + " WHERE m.id_almacen_folio = ? ORDER BY m.id", id);
    }

    /**
     * Null when the creating user is gone.
     */
    public Usuario usuarioCreo() {
        return Usuario.DAO.find(id_usuario);
    }

    public Almacen almacen() {
        return Almacen.DAO.find(id_almacen);
    }

    /**
     * A folio with its count of movements and total quantity, shown as HTML.
     */
    public static class View extends AlmacenFolio {
        /**
         * The LEFT JOIN keeps folios without movements, which get items 0, and TOTAL gives them
         * 0.0 instead of null. Callers append their own WHERE and GROUP BY.
         */
        static final String SQL = "SELECT f.*, COUNT(m.id) AS items, TOTAL(m.cantidad) AS cantidad FROM almacen_folio f"
                + " LEFT JOIN almacen_movimiento m ON m.id_almacen_folio = f.id";
        public int items;
        public double cantidad;

        @Override
        public String toString() {
            return "<b>Folio " + id + "</b> - " + operacion + "<br/>" + Formato.fechaHoraLarga(fecha_creacion)
                    + "<br/>Items: " + items + " &nbsp; Cantidad: " + Formato.fnum(cantidad);
        }
    }
}
