/*
 * Owns the app's SQLite schema and hands out its connection. A lazily built SQLiteOpenHelper backs
 * openRead and openWrite, and it is rebuilt when the application context changes. The static
 * TABLAS array drives both onCreate, which creates the tables in array order, and onUpgrade, which
 * drops them in reverse order and creates them again. args turns query values into the string
 * arguments SQLite binds.
 */
package com.belviria.movil.movilpost.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.config.AppConfigs;

import java.util.Date;

/**
 * The one database of the app. Every caller shares the same connection, so a transaction opened
 * on openWrite() also covers the model writes made inside it. Dates are stored as epoch
 * milliseconds, booleans as 0/1. Documents link to catalog rows by codigo, never by id, because
 * the catalog is wiped and imported again on every sync.
 */
public class DB extends SQLiteOpenHelper {

    /**
     * Shared tail for tables with both timestamps. It also closes the column list, so a definition
     * that ends with it needs no ")" of its own.
     */
    private static final String FECHAS = ", fecha_creacion INTEGER, fecha_actualizacion INTEGER)";
    /**
     * Column list reused by producto and producto_copia, so both tables always have the same
     * columns.
     */
    private static final String PRODUCTO = "(id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, codigo_interno TEXT,"
            + " descripcion TEXT, precio REAL, oferta REAL, precios TEXT, unidad TEXT, ubicacion TEXT, observacion TEXT,"
            + " ctrl_serie INTEGER, origen TEXT, estado TEXT" + FECHAS;

    /* One CREATE per table; children are deleted with their parent. */
    private static final String[][] TABLAS = {
            {"producto", PRODUCTO},
            {"producto_copia", PRODUCTO},
            {"cliente", "(id INTEGER PRIMARY KEY AUTOINCREMENT, codigo INTEGER, razon_social TEXT, rfc TEXT, columna_precio INTEGER)"},
            {"grupo", "(id INTEGER PRIMARY KEY AUTOINCREMENT, grupo TEXT)"},
            {"usuario", "(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, fecha_creacion INTEGER)"},
            {"almacen", "(id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, des TEXT" + FECHAS},
            {"almacen_folio", "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_almacen INTEGER REFERENCES almacen(id) ON DELETE CASCADE,"
                    + " operacion TEXT, id_usuario INTEGER, id_dispositivo TEXT" + FECHAS},
            {"almacen_movimiento", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_almacen_folio INTEGER REFERENCES almacen_folio(id) ON DELETE CASCADE, codigo TEXT, cantidad REAL" + FECHAS},
            {"inventario", "(id INTEGER PRIMARY KEY AUTOINCREMENT, folio TEXT, descripcion TEXT, ctrl_grupo INTEGER" + FECHAS},
            {"inventario_grupo", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_inventario INTEGER REFERENCES inventario(id) ON DELETE CASCADE, nombre TEXT" + FECHAS},
            {"inventario_item", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_inventario_grupo INTEGER REFERENCES inventario_grupo(id) ON DELETE CASCADE, codigo TEXT, cantidad REAL,"
                    + " ctrl_serie INTEGER" + FECHAS},
            {"inventario_concepto", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_inventario_item INTEGER REFERENCES inventario_item(id) ON DELETE CASCADE, descripcion TEXT, concepto TEXT,"
                    + " fecha_creacion INTEGER)"},
            {"picking", "(id INTEGER PRIMARY KEY AUTOINCREMENT, folio TEXT, cliente TEXT" + FECHAS},
            {"picking_item", "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_picking INTEGER REFERENCES picking(id) ON DELETE CASCADE,"
                    + " codigo TEXT, pl REAL, es REAL, parcial REAL, ctrl_serie INTEGER" + FECHAS},
            {"picking_concepto", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_picking_item INTEGER REFERENCES picking_item(id) ON DELETE CASCADE, descripcion TEXT, concepto TEXT,"
                    + " fecha_creacion INTEGER)"},
            {"picking_folio_p", "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_picking INTEGER REFERENCES picking(id) ON DELETE CASCADE,"
                    + " fecha_creacion INTEGER)"},
            {"picking_movimiento_p", "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " id_picking_folio_p INTEGER REFERENCES picking_folio_p(id) ON DELETE CASCADE, codigo TEXT, cantidad REAL,"
                    + " fecha_creacion INTEGER)"},
    };

    /**
     * Single shared helper. SQLiteOpenHelper caches the database it opens, so repeated openRead
     * and openWrite calls on one helper hand back the same connection object.
     */
    private static DB helper;
    /**
     * Kept only so that helper() can detect a change of application context.
     */
    private final Context context;

    private DB(Context context) {
        super(context, AppConfigs.DB_NAME, null, AppConfigs.DB_VERSION);
        this.context = context;
    }

    /**
     * A new application context (a new process or test) gets its own helper.
     */
    private static synchronized DB helper() {
        Context context = App.getAppContext();
        // The contexts are compared by identity, so only a different context object causes a new
        // helper.
        if (helper == null || helper.context != context) {
            helper = new DB(context);
        }
        return helper;
    }

    public static SQLiteDatabase openRead() {
        return helper().getReadableDatabase();
    }

    public static SQLiteDatabase openWrite() {
        return helper().getWritableDatabase();
    }

    /**
     * Values as selection arguments: dates as epoch milliseconds, booleans as 1/0. A null array
     * stays null.
     */
    public static String[] args(Object... args) {
        // A caller that passes an explicit null gets null back; the SQLite query and delete
        // methods accept null selection arguments.
        if (args == null) return null;
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            // Dates are converted first so they bind as the same epoch-millisecond numbers that
            // Dao writes; a Date of 1000 ms becomes "1000".
            if (o instanceof Date) o = ((Date) o).getTime();
            // Everything else goes through String.valueOf; for example, a long 42 becomes "42".
            s[i] = String.valueOf(o);
        }
        return s;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite keeps foreign keys off on each new connection. Without this call, the ON DELETE
        // CASCADE clauses in TABLAS would not remove child rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created in array order, which lists each parent before the tables that
        // reference it.
        for (String[] t : TABLAS) {
            db.execSQL("CREATE TABLE " + t[0] + " " + t[1]);
        }
        // Indexes producto.codigo for the codigo joins and lookups; producto_copia gets no index.
        db.execSQL("CREATE INDEX producto_codigo ON producto (codigo)");
    }

    /**
     * Older versions had another schema, so their tables are dropped and created again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the tables in reverse array order, so each child table goes before its parent.
        // Every stored row is lost, whatever the old version was.
        for (int i = TABLAS.length - 1; i >= 0; i--) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLAS[i][0]);
        }
        // Recreates the current schema, index included, exactly as on a fresh install.
        onCreate(db);
    }
}
