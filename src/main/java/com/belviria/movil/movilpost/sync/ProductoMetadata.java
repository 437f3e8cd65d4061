/*
 * Maps catalog CSV columns to Producto fields, and writes and recognizes a short code-export
 * format. Column names start from the AppConfigs.inst defaults and can be overridden per catalog
 * by a ".headers" properties file in FileManager.dirHeaders(). The of overloads narrow a catalog
 * file name down to that Prop. csvToProducto then reads one CsvReader row, falls back to "" or 0.0
 * for any column the reader has not mapped, and tags the product with an origin and a validation
 * state. append_header_csv and append_records_csv write the four-column layout that
 * esDeUnaTerminal looks for in incoming headers.
 */
package com.belviria.movil.movilpost.sync;

import android.util.Log;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.utils.content.Prop;
import com.belviria.movil.movilpost.utils.CsvReader;
import com.belviria.movil.movilpost.utils.FileManager;
import com.belviria.movil.movilpost.utils.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import juno.util.Strings;

import org.apache.commons.csv.CSVPrinter;

public class ProductoMetadata {
    private static final String TAG = ProductoMetadata.class.getSimpleName();
    /**
     * Origin labels; csvToProducto assigns ORIGEN_FTP or ORIGEN_LOCAL_FTP depending on where the
     * row came from.
     */
    public static final String ORIGEN_LOCAL = "Local";
    public static final String ORIGEN_FTP = "FTP";
    public static final String ORIGEN_LOCAL_FTP = "Local FTP";

    /**
     * csvToProducto sets "Por Validar" for rows from a terminal export and "Válido" for every
     * other row.
     */
    public static final String ESTADO_POR_VALIDAR = "Por Validar";
    public static final String ESTADO_VALIDO = "Válido";
    public static final String ESTADO_NO_VALIDO = "No Válido";

    /**
     * Each column name takes the global config value at construction, so of(Prop) replaces only
     * the keys that the properties file defines.
     */
    public String cat_col_codigo = AppConfigs.inst.cat_col_codigo;
    public String cat_col_codigo_int = AppConfigs.inst.cat_col_codigo_int;
    public String cat_col_descripcion = AppConfigs.inst.cat_col_descripcion;
    public String cat_col_oferta = AppConfigs.inst.cat_col_oferta;
    public String cat_col_precio = AppConfigs.inst.cat_col_precio;
    public String cat_col_precio1 = AppConfigs.inst.cat_col_precio1;
    public String cat_col_precio2 = AppConfigs.inst.cat_col_precio2;
    public String cat_col_precio3 = AppConfigs.inst.cat_col_precio3;
    public String cat_col_precio4 = AppConfigs.inst.cat_col_precio4;
    public String cat_col_precio5 = AppConfigs.inst.cat_col_precio5;
    public String cat_col_precio6 = AppConfigs.inst.cat_col_precio6;
    public String cat_col_precio7 = AppConfigs.inst.cat_col_precio7;
    public String cat_col_precio8 = AppConfigs.inst.cat_col_precio8;
    public String cat_col_precio9 = AppConfigs.inst.cat_col_precio9;
    public String cat_col_precio10 = AppConfigs.inst.cat_col_precio10;
    public String cat_col_unidad = AppConfigs.inst.cat_col_unidad;
    public String cat_col_ubicacion = AppConfigs.inst.cat_col_ubicacion;
    public String cat_col_observacion = AppConfigs.inst.cat_col_observacion;
    public String cat_col_ctrl_concepto = AppConfigs.inst.cat_col_ctrl_concepto;

    public ProductoMetadata() {
    }

    /**
     * Each getString call receives the field's current config value as its default, so a key
     * missing from _prop leaves that column at the global setting.
     */
    public static ProductoMetadata of(Prop _prop) {
        ProductoMetadata _meta = new ProductoMetadata();
        _meta.cat_col_codigo = _prop.getString("cat_col_codigo", _meta.cat_col_codigo);
        _meta.cat_col_codigo_int = _prop.getString("cat_col_codigo_int", _meta.cat_col_codigo_int);
        _meta.cat_col_descripcion = _prop.getString("cat_col_descripcion", _meta.cat_col_descripcion);
        _meta.cat_col_oferta = _prop.getString("cat_col_oferta", _meta.cat_col_oferta);
        _meta.cat_col_precio = _prop.getString("cat_col_precio", _meta.cat_col_precio);
        _meta.cat_col_precio1 = _prop.getString("cat_col_precio1", _meta.cat_col_precio1);
        _meta.cat_col_precio2 = _prop.getString("cat_col_precio2", _meta.cat_col_precio2);
        _meta.cat_col_precio3 = _prop.getString("cat_col_precio3", _meta.cat_col_precio3);
        _meta.cat_col_precio4 = _prop.getString("cat_col_precio4", _meta.cat_col_precio4);
        _meta.cat_col_precio5 = _prop.getString("cat_col_precio5", _meta.cat_col_precio5);
        _meta.cat_col_precio6 = _prop.getString("cat_col_precio6", _meta.cat_col_precio6);
        _meta.cat_col_precio7 = _prop.getString("cat_col_precio7", _meta.cat_col_precio7);
        _meta.cat_col_precio8 = _prop.getString("cat_col_precio8", _meta.cat_col_precio8);
        _meta.cat_col_precio9 = _prop.getString("cat_col_precio9", _meta.cat_col_precio9);
        _meta.cat_col_precio10 = _prop.getString("cat_col_precio10", _meta.cat_col_precio10);
        _meta.cat_col_unidad = _prop.getString("cat_col_unidad", _meta.cat_col_unidad);
        _meta.cat_col_ubicacion = _prop.getString("cat_col_ubicacion", _meta.cat_col_ubicacion);
        _meta.cat_col_observacion = _prop.getString("cat_col_observacion", _meta.cat_col_observacion);
        _meta.cat_col_ctrl_concepto = _prop.getString("cat_col_ctrl_concepto", _meta.cat_col_ctrl_concepto);
        return _meta;
    }

    /**
     * Any exception while opening or reading is logged as "not found" and the method still returns
     * of(_props), so a missing file falls back to the config defaults.
     */
    public static ProductoMetadata of(File _file) {
        Log.d(TAG, "of(" + _file + ")");
        Prop _props = new Prop();
        // The file is read as UTF-8 so that column names with accented characters load as written.
        try (FileInputStream in = new FileInputStream(_file)) {
            _props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "file '" + _file + "' not found");
        }
        return of(_props);
    }

    /**
     * _name is resolved inside the headers directory, not against the working directory.
     */
    public static ProductoMetadata of(String _name) {
        return of(new File(FileManager.dirHeaders(), _name));
    }

    /**
     * For example, ("catalogo.csv", "csv") cuts at index 9 to give "catalogo.", the trailing dot
     * is removed, and the result is "catalogo.headers"; passing ".csv" gives the same result. If
     * _ext does not occur, the whole name is kept before ".headers" is appended.
     */
    public static ProductoMetadata of(String _name, String _ext) {
        Log.d(TAG, "of(name:'" + _name + "',ext:'" + _ext + "')");
        int i = _name.lastIndexOf(_ext);
        if (i != -1) {
            _name = _name.substring(0, i);
        }
        if (_name.endsWith(".")) {
            _name = _name.substring(0, _name.length() - 1);
        }
        _name += ".headers";
        return of(_name);
    }

    /**
     * An unmapped column gives "" for text and 0.0 for numbers instead of failing, so a catalog
     * without an offer column still yields a product. Both codes pass through
     * AppConfigs.inst.codigo, and text fields are trimmed.
     */
    public Producto csvToProducto(CsvReader r, boolean esDeUnaTerminal) {
        Producto p = new Producto();
        p.codigo = r.isMapped(cat_col_codigo) ? AppConfigs.inst.codigo(r.get(cat_col_codigo)) : "";
        p.codigo_interno = r.isMapped(cat_col_codigo_int) ? AppConfigs.inst.codigo(r.get(cat_col_codigo_int)) : "";
        p.descripcion = r.isMapped(cat_col_descripcion) ? Strings.trim(r.get(cat_col_descripcion)) : "";
        p.precio = r.isMapped(cat_col_precio) ? Formatter.toDouble(r.get(cat_col_precio)) : 0.0;
        p.oferta = r.isMapped(cat_col_oferta) ? Formatter.toDouble(r.get(cat_col_oferta)) : 0.0;
        p.unidad = r.isMapped(cat_col_unidad) ? Strings.trim(r.get(cat_col_unidad)) : "";
        p.ubicacion = r.isMapped(cat_col_ubicacion) ? Strings.trim(r.get(cat_col_ubicacion)) : "";
        p.observacion = r.isMapped(cat_col_observacion) ? Strings.trim(r.get(cat_col_observacion)) : "";
        // precios is indexed from zero while the column keys run from 1 to 10, so precio1 fills
        // precios[0]; Producto must provide at least ten slots.
        p.precios[0] = r.isMapped(cat_col_precio1) ? Formatter.toDouble(r.get(cat_col_precio1)) : 0.0;
        p.precios[1] = r.isMapped(cat_col_precio2) ? Formatter.toDouble(r.get(cat_col_precio2)) : 0.0;
        p.precios[2] = r.isMapped(cat_col_precio3) ? Formatter.toDouble(r.get(cat_col_precio3)) : 0.0;
        p.precios[3] = r.isMapped(cat_col_precio4) ? Formatter.toDouble(r.get(cat_col_precio4)) : 0.0;
        p.precios[4] = r.isMapped(cat_col_precio5) ? Formatter.toDouble(r.get(cat_col_precio5)) : 0.0;
        p.precios[5] = r.isMapped(cat_col_precio6) ? Formatter.toDouble(r.get(cat_col_precio6)) : 0.0;
        p.precios[6] = r.isMapped(cat_col_precio7) ? Formatter.toDouble(r.get(cat_col_precio7)) : 0.0;
        p.precios[7] = r.isMapped(cat_col_precio8) ? Formatter.toDouble(r.get(cat_col_precio8)) : 0.0;
        p.precios[8] = r.isMapped(cat_col_precio9) ? Formatter.toDouble(r.get(cat_col_precio9)) : 0.0;
        p.precios[9] = r.isMapped(cat_col_precio10) ? Formatter.toDouble(r.get(cat_col_precio10)) : 0.0;
        // Series control is on only when the trimmed, uppercased concept value equals "S", so "s"
        // also counts; an unmapped column defaults to "N" and gives false.
        p.ctrl_serie = (r.isMapped(cat_col_ctrl_concepto) ? Strings.trim(r.get(cat_col_ctrl_concepto)) : "N").toUpperCase().equals("S");
        p.esDeUnaTerminal = esDeUnaTerminal;
        // A row from another terminal's export is marked "Local FTP" and must be validated, while
        // a row from a plain FTP catalog is valid at once.
        p.origen = esDeUnaTerminal ? ORIGEN_LOCAL_FTP : ORIGEN_FTP;
        p.estado = esDeUnaTerminal ? ESTADO_POR_VALIDAR : ESTADO_VALIDO;
        return p;
    }

    /**
     * These four header names must match the four checks in esDeUnaTerminal; changing only one
     * side stops exported files from being recognized.
     */
    public static void append_header_csv(CSVPrinter printer) throws IOException {
        printer.printRecord(
                AppConfigs.inst.cat_col_codigo,
                AppConfigs.inst.cat_col_codigo_int,
                "FECHA",
                "USUARIO");
    }

    /**
     * Every row carries the current session's username, read once before the loop, not a user
     * stored on each product.
     */
    public static void append_records_csv(CSVPrinter printer, List<Producto> list) throws IOException {
        Usuario usuario = Usuario.session();
        for (Producto p : list) {
            printer.printRecord(
                    p.codigo,
                    p.codigo_interno,
                    Formatter.fechaHoraLarga(p.fecha_creacion),
                    usuario.username);
        }
    }

    /**
     * All four headers are required, in any order; extra columns are ignored, and an empty list
     * returns false.
     */
    public static boolean esDeUnaTerminal(List<String> headersFromCsv) {
        return headersFromCsv.contains(AppConfigs.inst.cat_col_codigo)
                && headersFromCsv.contains(AppConfigs.inst.cat_col_codigo_int)
                && headersFromCsv.contains("FECHA")
                && headersFromCsv.contains("USUARIO");
    }

}
