/*
 * A catalog product stored in the producto table, with the sync rules that keep rows captured on
 * the device apart from imported ones. sincronizar decides for each imported row whether to insert
 * it, replace an existing row or skip it. registrarLocal adds unknown scanned codes as Local rows.
 * Around an import, eliminarTodo and syncTableOfCopy must be called in that order, so that Local
 * rows survive the wipe through producto_copia.
 */
package com.belviria.movil.movilpost.modelo;

import android.database.sqlite.SQLiteDatabase;

import com.belviria.movil.movilpost.db.DB;

import java.util.Date;
import java.util.List;

/**
 * Catalog row. The catalog is imported again on every sync, so other tables find a product by its
 * codigo (see {@link #join(String)}). Rows captured on this device have origen "Local" until they
 * are uploaded.
 */
public class Producto {
    static final String LOCAL = "Local";
    static final Dao<Producto> DAO = new Dao<>(Producto.class, "producto");

    public long id;
    public String codigo = "", codigo_interno = "", descripcion = "", unidad = "", ubicacion = "", observacion = "";
    public double precio, oferta;
    public double[] precios = new double[10];
    public boolean ctrl_serie;
    public String origen = LOCAL, estado = "Por Validar";
    public Date fecha_creacion = new Date(), fecha_actualizacion = new Date();
    /** Set per imported file; not stored. */
    public transient boolean esDeUnaTerminal;

    public static Dao<Producto> dao() {
        return DAO;
    }

    /**
     * SQL that joins, as p, the first catalog row whose codigo equals alias.codigo.
     */
    public static String join(String alias) {
        // The subquery with LIMIT 1 picks a single row, so duplicate codigos in the catalog never
        // multiply the rows of the outer query. The alias text goes into the SQL unchanged.
        return " LEFT JOIN producto p ON p.id = (SELECT id FROM producto WHERE codigo = " + alias + ".codigo LIMIT 1)";
    }

    public boolean tieneOferta() {
        return oferta > 0;
    }

    /**
     * A row from a terminal is added only when its codigo is not in the catalog yet. Any other row
     * replaces the catalog row of its codigo or is added. Returns whether a row was written.
     */
    public boolean sincronizar() {
        if (esDeUnaTerminal) {
            // A terminal row never overwrites anything: any existing row with this codigo, Local
            // or not, makes it skip.
            if (DAO.count("codigo = ?", codigo) > 0) return false;
            DAO.insert(this);
            return true;
        }
        // Local rows are excluded from the match, so an imported row never takes over a row
        // captured on the device; it is inserted next to it instead.
        Producto p = DAO.first("codigo = ? AND origen <> ?", codigo, LOCAL);
        if (p == null) {
            DAO.insert(this);
        } else {
            // Takes the existing row's id and creation date, so the update replaces that row in
            // place and keeps its original creation time.
            id = p.id;
            fecha_creacion = p.fecha_creacion;
            DAO.update(this);
        }
        return true;
    }

    /**
     * A code captured on this device that the catalog lacks is kept as a Local product, so the
     * next sync uploads it. Returns the catalog row of that code.
     */
    public static Producto registrarLocal(String codigo) {
        // Any row with this codigo, whether imported or Local, counts as known and is returned
        // unchanged.
        Producto p = DAO.first("codigo = ?", codigo);
        if (p == null) {
            p = new Producto();
            p.codigo = codigo;
            DAO.insert(p);
        }
        return p;
    }

    public static boolean tieneCtrlSerie(String codigo) {
        Producto p = DAO.first("codigo = ?", codigo);
        return p != null && p.ctrl_serie;
    }

    /**
     * Empties the catalog. With conservarLocales the Local rows, not uploaded yet, go to the copy
     * table first, and {@link #syncTableOfCopy()} brings them back after the import.
     */
    public static void eliminarTodo(boolean conservarLocales) {
        if (conservarLocales) {
            // OR REPLACE lets these rows overwrite copy rows that clash with them, instead of
            // failing.
            DB.openWrite().execSQL("INSERT OR REPLACE INTO producto_copia SELECT * FROM producto WHERE origen = ?", DB.args(LOCAL));
        }
        DAO.deleteAll();
    }

    public static void syncTableOfCopy() {
        SQLiteDatabase db = DB.openWrite();
        // Restores the copies, replacing any imported row that clashes with them. The copy table
        // is then emptied, so a later call does not bring them back again.
        db.execSQL("INSERT OR REPLACE INTO producto SELECT * FROM producto_copia");
        db.execSQL("DELETE FROM producto_copia");
    }

    public static List<Producto> listarPorOrigen(String origen) {
        return DAO.list("origen = ? ORDER BY id", origen);
    }

    public static void eliminarTodoLocal() {
        DB.openWrite().delete("producto", "origen = ?", DB.args(LOCAL));
    }
}
