package com.belviria.movil.movilpost.utils.content;

import android.util.Log;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 *
 * Para leer los encabezados de cada producto.
 *
 */
public class ProductoHeader
{
  private static final String TAG = "ProductoHeader";

  /**
   * Each field starts from AppConfigs.inst when the object is built, so a plain new ProductoHeader()
   * already holds the configured column names.
   */
  public String cat_col_codigo 		      = AppConfigs.inst.cat_col_codigo;
  public String cat_col_codigo_int 	    = AppConfigs.inst.cat_col_codigo_int;
  public String cat_col_descripcion     = AppConfigs.inst.cat_col_descripcion;
  public String cat_col_oferta          = AppConfigs.inst.cat_col_oferta;
  public String cat_col_precio          = AppConfigs.inst.cat_col_precio;
  public String cat_col_precio1         = AppConfigs.inst.cat_col_precio1;
  public String cat_col_precio2         = AppConfigs.inst.cat_col_precio2;
  public String cat_col_precio3         = AppConfigs.inst.cat_col_precio3;
  public String cat_col_precio4         = AppConfigs.inst.cat_col_precio4;
  public String cat_col_precio5         = AppConfigs.inst.cat_col_precio5;
  public String cat_col_precio6         = AppConfigs.inst.cat_col_precio6;
  public String cat_col_precio7         = AppConfigs.inst.cat_col_precio7;
  public String cat_col_precio8         = AppConfigs.inst.cat_col_precio8;
  public String cat_col_precio9         = AppConfigs.inst.cat_col_precio9;
  public String cat_col_precio10        = AppConfigs.inst.cat_col_precio10;
  public String cat_col_unidad          = AppConfigs.inst.cat_col_unidad;
  public String cat_col_ubicacion       = AppConfigs.inst.cat_col_ubicacion;
  public String cat_col_observacion     = AppConfigs.inst.cat_col_observacion;
  public String cat_col_ctrl_concepto   = AppConfigs.inst.cat_col_ctrl_concepto;

  /**
   * A key present in prop with a non-empty value replaces the field; a missing or empty key keeps
   * the AppConfigs.inst default, because Prop.getString returns def in both cases.
   */
  public static ProductoHeader of(Prop prop)
  {
    ProductoHeader headers = new ProductoHeader();

    headers.cat_col_codigo  	    = prop.getString("cat_col_codigo",      headers.cat_col_codigo);
    headers.cat_col_codigo_int  	= prop.getString("cat_col_codigo_int",  headers.cat_col_codigo_int);
    headers.cat_col_descripcion   = prop.getString("cat_col_descripcion", headers.cat_col_descripcion);
    headers.cat_col_oferta        = prop.getString("cat_col_oferta",      headers.cat_col_oferta);
    headers.cat_col_precio        = prop.getString("cat_col_precio",      headers.cat_col_precio);
    headers.cat_col_precio1       = prop.getString("cat_col_precio1",     headers.cat_col_precio1);
    headers.cat_col_precio2       = prop.getString("cat_col_precio2",     headers.cat_col_precio2);
    headers.cat_col_precio3       = prop.getString("cat_col_precio3",     headers.cat_col_precio3);
    headers.cat_col_precio4       = prop.getString("cat_col_precio4",     headers.cat_col_precio4);
    headers.cat_col_precio5       = prop.getString("cat_col_precio5",     headers.cat_col_precio5);
    headers.cat_col_precio6       = prop.getString("cat_col_precio6",     headers.cat_col_precio6);
    headers.cat_col_precio7       = prop.getString("cat_col_precio7",     headers.cat_col_precio7);
    headers.cat_col_precio8       = prop.getString("cat_col_precio8",     headers.cat_col_precio8);
    headers.cat_col_precio9       = prop.getString("cat_col_precio9",     headers.cat_col_precio9);
    headers.cat_col_precio10      = prop.getString("cat_col_precio10",    headers.cat_col_precio10);
    headers.cat_col_unidad        = prop.getString("cat_col_unidad",      headers.cat_col_unidad);
    headers.cat_col_ubicacion     = prop.getString("cat_col_ubicacion",   headers.cat_col_ubicacion);
    headers.cat_col_observacion   = prop.getString("cat_col_observacion", headers.cat_col_observacion);
    headers.cat_col_ctrl_concepto = prop.getString("cat_col_ctrl_concepto", headers.cat_col_ctrl_concepto);

   return headers;
  }

  public static ProductoHeader of(File file)
  {
    // Any failure to open or read the file, a missing file included, is only logged; the result
    // then holds just the AppConfigs.inst defaults.
    Log.d(TAG,"of("+file+")");
    Prop prop=new Prop();
    try (FileInputStream in = new FileInputStream(file)) {
      // Read through a UTF-8 Reader, unlike Prop.load(File), which uses the byte-stream loader of
      // Properties (ISO 8859-1).
      prop.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (Exception e) {
      Log.e(TAG,"file '"+file+"' not found");
    }
    return of(prop);
  }

  public static ProductoHeader of(String header)
  {
    // header is a file name looked up inside FileManager.dirHeaders().
    return of( new File(FileManager.dirHeaders(), header) );
  }

  /**
   * Swaps the data file's extension for ".headers". Example: ("ventas.csv", "csv") gives "ventas."
   * then "ventas" then "ventas.headers"; with ".csv" the result is the same. If ext does not
   * occur, the name is kept whole: ("ventas.txt", "csv") gives "ventas.txt.headers".
   */
  public static ProductoHeader of(String datafile, String ext)
  {
    Log.d(TAG,"of(name:'"+datafile+"',ext:'"+ext+"')");
    int pos = datafile.lastIndexOf(ext);
    if (pos != -1)
        datafile = datafile.substring(0,pos);//remueve ext
    if (datafile.endsWith("."))//remueve punto
        datafile = datafile.substring(0,datafile.length()-1);//file sin ext

    datafile += ".headers";//adiciona ext

    return of(datafile);
  }
}
