/*
 * Holds the app's settings in one shared instance, `AppConfigs.inst`, whose public fields the rest
 * of the program reads and changes. `leer` fills every field from a `SharedPreferences` source,
 * supplying a default for each absent key. `guardar` writes the same keys back through an editor.
 * The no-argument versions of both use the preference file named by `TAG`, and `guardar()` commits
 * it. `leerProp` loads a properties-style text into a `Prop` that `leer` consumes, and then
 * restarts the sync timer. `codigo` normalizes scanned codes using two of the loaded flags.
 */
package com.belviria.movil.movilpost.config;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.content.Prop;
import com.belviria.movil.movilpost.sync.SyncScheduler;
import com.belviria.movil.movilpost.utils.Cifrar;

import java.io.IOException;
import java.io.Reader;

import juno.util.Numbers;
import juno.util.Strings;

/**
 * The class is final and its only constructor is private, so `inst` is the single object ever
 * created.
 */
public final class AppConfigs {

    public static final boolean APP_DEBUG = false;
    public static final String APP_KEY = "APP_KEY_PLACEHOLDER";
    public static final String APP_NAME = "Suite Mobile POS Legacy";
    public static final String APP_VERSION = "3.4.9";
    public static final String DB_NAME = "pos.db";
    public static final int DB_VERSION = 12;
    public static final String[] CONCEPTOS = new String[]{"Número de serie", "Lote", "Descripción"};

    private static final String TAG = "Config";
    /**
     * The instance is created eagerly. Until `leer` runs, fields without an initializer hold Java
     * defaults: false, null or 0.
     */
    public static final AppConfigs inst = new AppConfigs();

    /**
     * These package-private values are the fallbacks that `leer` uses for absent email keys. They
     * are also what the host check in `leer` restores.
     */
    String EMAIL_HOST = "smtp.gmail.com";
    /**
     * The chained assignment gives both `EMAIL_PORT` and `EMAIL_SPORT` the value 465. They are
     * `Integer` so that `toString()` can supply the string default "465".
     */
    Integer EMAIL_PORT, EMAIL_SPORT = EMAIL_PORT = 465;
    String EMAIL_PERSONAL = "Notificaciones Suite Mobile POS";
    String EMAIL_FROM = "no-reply@pos-notify.example";
    String EMAIL_PSW = "EMAIL_PASSWORD_PLACEHOLDER";

    /*** **** ** ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****  ****
     * Las variables que siguen hay que agregarlas en leer y guardar
     */
    // Validaciones
    public boolean inv_con_teclado, inv_con_ctrl_concepto, inv_con_cod_cant, inv_abrir_cat, inv_permiso_eliminar_todo,
            inv_ctrl_grupos, inv_ctrl_grupos_validar;
    /**
     * Each flag here is read in `leer` and written in `guardar` under a key equal to its field
     * name.
     */
    public boolean pick_con_teclado, pick_con_ctrl_concepto, pick_con_cod_cant, pick_reporte_correo, pick_bloquear_limit,
            pick_bloquear_eliminar_item, pick_permiso_eliminar_todo, pick_admin_teclado;
    public boolean rf_con_teclado, rf_abrir_cat, rf_con_cod_cant, rf_reporte_correo, rf_permiso_eliminar_todo, rf_editar_precio,
            rf_bloquear_folio;
    /**
     * This is the only numeric setting besides `ftp_sync_min`, so it goes through
     * `getInt`/`putInt` rather than the boolean calls.
     */
    public int rf_limit_folio;
    public boolean es_con_teclado, es_con_cod_cant, es_abrir_cat, es_valid_existencia, es_reporte_correo, es_eliminar_almacen;
    /**
     * When the key is absent, `leer` defaults this to the first entry of `CONCEPTOS`.
     */
    public String concepto;
    public boolean concepto_auto_cerrar;
    public boolean scan_nativo;

    // Contraseña de administrador
    public String psw_admin = "admin";

    // FTP Jobs
    public int ftp_sync_min = 0;

    // Catálogo
    public boolean cat_ver_precios_lista, cat_codigos_nuevos, cod_agr_cero_izq_7, cod_agr_cero_izq_11;
    /**
     * These hold column names as strings, with uppercase defaults such as "CODIGO".
     * `formato_moneda` defaults to a pattern containing the token %moneda%.
     */
    public String cat_encoding, cat_col_codigo, cat_col_codigo_int, cat_col_descripcion, cat_col_oferta, cat_col_precio,
            cat_col_precio1, cat_col_precio2, cat_col_precio3, cat_col_precio4, cat_col_precio5,
            cat_col_precio6, cat_col_precio7, cat_col_precio8, cat_col_precio9, cat_col_precio10,
            cat_col_unidad, cat_col_ubicacion, cat_col_observacion, cat_col_ctrl_concepto, formato_moneda;
    // Menús
    public boolean menu_rf, menu_inv, menu_pick, menu_consulta_p, menu_imp_marbetes, menu_es, menu_conf;
    // Permisos
    public boolean teclear_usr;

    // Correo
    public String email_host, email_port, email_sport, email_from, email_personal, email_psw, email_to;

    // Desarrollo
    public boolean modo_programador = false;

    private AppConfigs() {
    }

    /**
     * Every key matches its field name. A field added here must also be written in `guardar` with
     * the same key and the same type. Android's `SharedPreferences` throws `ClassCastException`
     * when a key stored as one type is read as another.
     */
    public void leer(SharedPreferences sp) {
        // Permisos
        psw_admin = sp.getString("psw_admin", "admin");

        inv_con_teclado = sp.getBoolean("inv_con_teclado", false);
        inv_con_ctrl_concepto = sp.getBoolean("inv_con_ctrl_concepto", false);
        inv_con_cod_cant = sp.getBoolean("inv_con_cod_cant", true);
        inv_abrir_cat = sp.getBoolean("inv_abrir_cat", true);
        inv_permiso_eliminar_todo = sp.getBoolean("inv_permiso_eliminar_todo", true);
        inv_ctrl_grupos = sp.getBoolean("inv_ctrl_grupos", false);
        inv_ctrl_grupos_validar = sp.getBoolean("inv_ctrl_grupos_validar", false);

        pick_con_teclado = sp.getBoolean("pick_con_teclado", false);
        pick_con_ctrl_concepto = sp.getBoolean("pick_con_ctrl_concepto", false);
        pick_con_cod_cant = sp.getBoolean("pick_con_cod_cant", true);
        pick_reporte_correo = sp.getBoolean("pick_reporte_correo", true);
        pick_bloquear_limit = sp.getBoolean("pick_bloquear_limit", false);
        pick_bloquear_eliminar_item = sp.getBoolean("pick_bloquear_eliminar_item", false);
        pick_permiso_eliminar_todo = sp.getBoolean("pick_permiso_eliminar_todo", true);
        pick_admin_teclado = sp.getBoolean("pick_admin_teclado", false);


        rf_con_teclado = sp.getBoolean("rf_con_teclado", false);
        rf_con_cod_cant = sp.getBoolean("rf_con_cod_cant", true);
        rf_abrir_cat = sp.getBoolean("rf_abrir_cat", true);
        rf_reporte_correo = sp.getBoolean("rf_reporte_correo", true);
        rf_permiso_eliminar_todo = sp.getBoolean("rf_permiso_eliminar_todo", true);
        // This must stay a `getInt` to match the `putInt` in `guardar`.
        rf_limit_folio = sp.getInt("rf_limit_folio", 0);
        rf_editar_precio = sp.getBoolean("rf_editar_precio", false);
        rf_bloquear_folio = sp.getBoolean("rf_bloquear_folio", false);


        es_con_teclado = sp.getBoolean("es_con_teclado", false);
        es_con_cod_cant = sp.getBoolean("es_con_cod_cant", true);
        es_abrir_cat = sp.getBoolean("es_abrir_cat", true);
        es_reporte_correo = sp.getBoolean("es_reporte_correo", true);
        es_valid_existencia = sp.getBoolean("es_valid_existencia", true);
        es_eliminar_almacen = sp.getBoolean("es_eliminar_almacen", false);


        concepto = sp.getString("concepto", CONCEPTOS[0]);
        concepto_auto_cerrar = sp.getBoolean("concepto_auto_cerrar", true);
        scan_nativo = sp.getBoolean("scan_nativo", true);

        // Catálogo
        cat_ver_precios_lista = sp.getBoolean("cat_ver_precios_lista", false);
        cat_codigos_nuevos = sp.getBoolean("cat_codigos_nuevos", true);
        cat_encoding = sp.getString("cat_encoding", "UTF-8");
        cod_agr_cero_izq_7 = sp.getBoolean("cod_agr_cero_izq_7", false);
        cod_agr_cero_izq_11 = sp.getBoolean("cod_agr_cero_izq_11", false);

        // 1 Codigo
        cat_col_codigo = sp.getString("cat_col_codigo", "CODIGO");
        // 2 Codigo int
        cat_col_codigo_int = sp.getString("cat_col_codigo_int", "CODIGO_INT");
        // 3 Descripcion
        cat_col_descripcion = sp.getString("cat_col_descripcion", "DESCRIPCION");
        // 4 Oferta
        cat_col_oferta = sp.getString("cat_col_oferta", "OFERTA");
        // 5 Precio
        cat_col_precio = sp.getString("cat_col_precio", "PRECIO");
        // 6-15 Precios
        cat_col_precio1 = sp.getString("cat_col_precio1", "PRECIO1");
        cat_col_precio2 = sp.getString("cat_col_precio2", "PRECIO2");
        cat_col_precio3 = sp.getString("cat_col_precio3", "PRECIO3");
        cat_col_precio4 = sp.getString("cat_col_precio4", "PRECIO4");
        cat_col_precio5 = sp.getString("cat_col_precio5", "PRECIO5");
        cat_col_precio6 = sp.getString("cat_col_precio6", "PRECIO6");
        cat_col_precio7 = sp.getString("cat_col_precio7", "PRECIO7");
        cat_col_precio8 = sp.getString("cat_col_precio8", "PRECIO8");
        cat_col_precio9 = sp.getString("cat_col_precio9", "PRECIO9");
        cat_col_precio10 = sp.getString("cat_col_precio10", "PRECIO10");
        // 16 Unidad
        cat_col_unidad = sp.getString("cat_col_unidad", "UNIDAD");
        // 17 Ubicacion
        cat_col_ubicacion = sp.getString("cat_col_ubicacion", "UBICACION");
        // 18 Observacion
        cat_col_observacion = sp.getString("cat_col_observacion", "OBSERVACION");
        // 19 Control de concepto
        cat_col_ctrl_concepto = sp.getString("cat_col_ctrl_concepto", "CTRL_CONCEPTO");

        // Correo
        email_host = sp.getString("email_host", EMAIL_HOST);
        // Ports are kept as strings, so the `Integer` defaults are converted, giving "465" for
        // both.
        email_port = sp.getString("email_port", EMAIL_PORT.toString());
        email_sport = sp.getString("email_sport", EMAIL_SPORT.toString());
        email_from = sp.getString("email_from", EMAIL_FROM);
        email_personal = sp.getString("email_personal", EMAIL_PERSONAL);
        // The password is stored encrypted. `descifrarString` returns `EMAIL_PSW` when the key is
        // missing or empty.
        email_psw = descifrarString(sp, "email_psw", EMAIL_PSW);
        email_to = sp.getString("email_to", "");

        // Limpiar: un servidor de correo anterior se reemplaza por los valores por defecto
        if (email_host.contains("legacy-mail.example")) {
            // All seven email fields are reset together, and `email_to` is cleared to "". The
            // change happens in memory only and is persisted only if `guardar` runs afterwards.
            email_host = EMAIL_HOST;
            email_port = EMAIL_PORT.toString();
            email_sport = EMAIL_SPORT.toString();
            email_from = EMAIL_FROM;
            email_personal = EMAIL_PERSONAL;
            email_psw = EMAIL_PSW;
            email_to = "";
        }
        // Menus
        menu_rf = sp.getBoolean("menu_rf", true);
        menu_inv = sp.getBoolean("menu_inv", true);
        menu_pick = sp.getBoolean("menu_pick", true);
        menu_consulta_p = sp.getBoolean("menu_consulta_p", true);
        menu_imp_marbetes = sp.getBoolean("menu_imp_marbetes", true);
        menu_es = sp.getBoolean("menu_es", true);
        menu_conf = sp.getBoolean("menu_conf", true);

        // Permisos
        teclear_usr = sp.getBoolean("teclear_usr", true);

        // Formato Moneda
        formato_moneda = sp.getString("formato_moneda", "$ %moneda%");

        // `leerProp` reads this value right after this method returns, to start the sync timer.
        ftp_sync_min = sp.getInt("ftp_sync_min", 0);
    }

    /**
     * This method only stages values in the editor and never commits. `guardar()` commits; other
     * callers must call `commit` or `apply` themselves.
     */
    public void guardar(SharedPreferences.Editor ed) {
        // Permisos
        ed.putString("psw_admin", psw_admin);

        ed.putBoolean("inv_con_teclado", inv_con_teclado);
        ed.putBoolean("inv_con_ctrl_concepto", inv_con_ctrl_concepto);
        ed.putBoolean("inv_con_cod_cant", inv_con_cod_cant);
        ed.putBoolean("inv_abrir_cat", inv_abrir_cat);
        ed.putBoolean("inv_permiso_eliminar_todo", inv_permiso_eliminar_todo);
        ed.putBoolean("inv_ctrl_grupos", inv_ctrl_grupos);
        ed.putBoolean("inv_ctrl_grupos_validar", inv_ctrl_grupos_validar);

        ed.putBoolean("pick_con_teclado", pick_con_teclado);
        ed.putBoolean("pick_con_ctrl_concepto", pick_con_ctrl_concepto);
        ed.putBoolean("pick_con_cod_cant", pick_con_cod_cant);
        ed.putBoolean("pick_reporte_correo", pick_reporte_correo);
        ed.putBoolean("pick_bloquear_limit", pick_bloquear_limit);
        ed.putBoolean("pick_bloquear_eliminar_item", pick_bloquear_eliminar_item);
        ed.putBoolean("pick_permiso_eliminar_todo", pick_permiso_eliminar_todo);
        ed.putBoolean("pick_admin_teclado", pick_admin_teclado);


        ed.putBoolean("rf_con_teclado", rf_con_teclado);
        ed.putBoolean("rf_abrir_cat", rf_abrir_cat);
        ed.putBoolean("rf_con_cod_cant", rf_con_cod_cant);
        ed.putBoolean("rf_reporte_correo", rf_reporte_correo);
        ed.putBoolean("rf_permiso_eliminar_todo", rf_permiso_eliminar_todo);
        ed.putInt("rf_limit_folio", rf_limit_folio);
        ed.putBoolean("rf_editar_precio", rf_editar_precio);
        ed.putBoolean("rf_bloquear_folio", rf_bloquear_folio);


        ed.putBoolean("es_con_teclado", es_con_teclado);
        ed.putBoolean("es_con_cod_cant", es_con_cod_cant);
        ed.putBoolean("es_abrir_cat", es_abrir_cat);
        ed.putBoolean("es_reporte_correo", es_reporte_correo);
        ed.putBoolean("es_valid_existencia", es_valid_existencia);
        ed.putBoolean("es_eliminar_almacen", es_eliminar_almacen);


        ed.putString("concepto", concepto);
        ed.putBoolean("concepto_auto_cerrar", concepto_auto_cerrar);
        ed.putBoolean("scan_nativo", scan_nativo);
        // Catálogo
        ed.putBoolean("cat_ver_precios_lista", cat_ver_precios_lista);
        ed.putBoolean("cat_codigos_nuevos", cat_codigos_nuevos);
        ed.putString("cat_encoding", cat_encoding);
        ed.putBoolean("cod_agr_cero_izq_7", cod_agr_cero_izq_7);
        ed.putBoolean("cod_agr_cero_izq_11", cod_agr_cero_izq_11);

        // 1 Codigo
        ed.putString("cat_col_codigo", cat_col_codigo);
        // 2 Codigo int
        ed.putString("cat_col_codigo_int", cat_col_codigo_int);
        // 3 Descripcion
        ed.putString("cat_col_descripcion", cat_col_descripcion);
        // 4 Oferta
        ed.putString("cat_col_oferta", cat_col_oferta);
        // 5 Precio
        ed.putString("cat_col_precio", cat_col_precio);
        // 6-15 Precios
        ed.putString("cat_col_precio1", cat_col_precio1);
        ed.putString("cat_col_precio2", cat_col_precio2);
        ed.putString("cat_col_precio3", cat_col_precio3);
        ed.putString("cat_col_precio4", cat_col_precio4);
        ed.putString("cat_col_precio5", cat_col_precio5);
        ed.putString("cat_col_precio6", cat_col_precio6);
        ed.putString("cat_col_precio7", cat_col_precio7);
        ed.putString("cat_col_precio8", cat_col_precio8);
        ed.putString("cat_col_precio9", cat_col_precio9);
        ed.putString("cat_col_precio10", cat_col_precio10);
        // 16 Unidad
        ed.putString("cat_col_unidad", cat_col_unidad);
        // 17 Ubicacion
        ed.putString("cat_col_ubicacion", cat_col_ubicacion);
        // 18 Observacion
        ed.putString("cat_col_observacion", cat_col_observacion);
        // 19 Control de concepto
        ed.putString("cat_col_ctrl_concepto", cat_col_ctrl_concepto);

        ed.putString("email_host", email_host);
        ed.putString("email_port", email_port);
        ed.putString("email_sport", email_sport);
        ed.putString("email_from", email_from);
        ed.putString("email_personal", email_personal);
        // The password is encrypted here and decrypted by `descifrarString` in `leer`, so the pair
        // round-trips. Writing it in plain text would feed unencrypted data to `Cifrar.descifrar`
        // on the next read.
        ed.putString("email_psw", Cifrar.cifrar(email_psw, null));
        ed.putString("email_to", email_to);

        ed.putBoolean("menu_rf", menu_rf);
        ed.putBoolean("menu_inv", menu_inv);
        ed.putBoolean("menu_pick", menu_pick);
        ed.putBoolean("menu_consulta_p", menu_consulta_p);
        ed.putBoolean("menu_imp_marbetes", menu_imp_marbetes);
        ed.putBoolean("menu_es", menu_es);
        ed.putBoolean("menu_conf", menu_conf);

        ed.putBoolean("teclear_usr", teclear_usr);

        ed.putString("formato_moneda", formato_moneda);

        ed.putInt("ftp_sync_min", ftp_sync_min);
    }

    /**
     * Remueve los espacios del codigo, si se tiene activada la validación 7 u 11 añade un 0 al comienzo
     * de los códigos numéricos de 7 u 11 dígitos
     *
     * @param codigo Código de barras
     * @return Código modificado sin espacios
     */
    public String codigo(String codigo) {
        // The code is trimmed before any length check. For example, " 1234567 " counts as 7
        // characters.
        codigo = Strings.trim(codigo);
        if (Strings.isEmpty(codigo)) return codigo;
        // Each flag pads its own length only.
        boolean e7 = cod_agr_cero_izq_7 && codigo.length() == 7;
        // Because `&&` binds tighter than `||`, the test reads as (e7 or (flag 11 and length 11))
        // and numeric. With only the 7-digit flag on, "1234567" becomes "01234567". An 11-digit
        // code stays unchanged, and so does "12A4567", which fails the numeric check.
        if ((e7 || cod_agr_cero_izq_11 && codigo.length() == 11) && Numbers.isNumber(codigo)) {
            codigo = "0" + codigo;
        }
        return codigo;
    }

    /**
     * The source is the app's preference file named by `TAG`, "Config", which is the same file
     * `guardar()` commits to.
     */
    public void leer() {
        leer(App.getSharedPreferences(TAG));
    }

    /**
     * `commit` writes synchronously and returns true only if the values reached storage.
     */
    public boolean guardar() {
        SharedPreferences.Editor ed = App.getSharedPreferences(TAG).edit();
        guardar(ed);
        return ed.commit();
    }

    /**
     * `Prop` is passed straight to `leer`, so it serves as the `SharedPreferences` source.
     * `props.cifrar("email_psw")` runs before `leer` because `leer` reads that key through
     * `descifrarString`. The loaded values update the fields in memory but are not committed. The
     * `Prop` is returned so the caller has the loaded values.
     */
    public SharedPreferences leerProp(Reader reader) throws IOException {
        Prop props = new Prop();
        props.load(reader);
        props.cifrar("email_psw");
        leer(props);

        // This call must follow `leer` so the timer receives the freshly loaded `ftp_sync_min`.
        SyncScheduler.getAppTimer().startIfNecessary(ftp_sync_min);
        return props;
    }

    /**
     * A stored value that is null or empty returns `def` without attempting decryption. Otherwise
     * `def` is also passed to `Cifrar.descifrar` as its second argument.
     */
    public static String descifrarString(SharedPreferences sp, String key, String def) {
        String encrypted = sp.getString(key, null);
        return Strings.isEmpty(encrypted) ? def : Cifrar.descifrar(encrypted, def);
    }
}
