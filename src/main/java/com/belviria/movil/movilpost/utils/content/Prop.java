/*
 * Adapts java.util.Properties to the read side of Android's SharedPreferences, so a loaded key
 * file can be passed where preferences are expected. Values stay strings: put converts each one
 * with Convert.toString, and the typed getters parse the stored text, handing def to the Convert
 * call. load(File) and store(File, ...) read and write the Properties stream format.
 */
package com.belviria.movil.movilpost.utils.content;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.utils.Cifrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Util;

/**
 *
 * Integración de Properties con SharedPreferences.
 *
 */
public class Prop extends Properties implements SharedPreferences
{
  @Override
  public Map<String, ?> getAll()
  {
    // Builds a new HashMap on each call, keyed by the string form of each key, so changes to the
    // result do not alter this object.
    Map params = new HashMap();
    for(Map.Entry<Object,Object> e: super.entrySet()) {
      String k = Convert.toString( e.getKey(),   null);
      Object v =                   e.getValue();
      params.put(k,v);
    }
    return params;
  }

  /**
   * Replaces the stored value of k with Cifrar.cifrar(v, v); an empty key, or an absent or empty
   * value, leaves the entry as it is.
   */
  public void cifrar(String k)
  {
    if (Util.isEmpty(k))
        return;

    String v = getProperty(k);
    if (Util.isEmpty(v))
        return;

    setProperty(k,Cifrar.cifrar(v, v));
  }

  @Override
  public Set<String> getStringSet(String k, Set<String> def)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public String getString(String k, String def)
  {
    // A key that is present but holds an empty string also yields def. Example: the line
    // "cat_col_precio=" returns def, not "".
    String v= super.getProperty(k, def);
    if (Util.isEmpty(v))
      return def;
    else
      return v;
  }

  @Override
  public int getInt(String k, int def)
  {
    return Convert.toInt(super.getProperty(k), def);
  }

  @Override
  public long getLong(String k, long def)
  {
    return Convert.toLong(super.getProperty(k), def);
  }

  @Override
  public float getFloat(String k, float def)
  {
    return Convert.toFloat(super.getProperty(k), def);
  }

  @Override
  public boolean getBoolean(String k, boolean def)
  {
    return Convert.toBool(super.getProperty(k), def);
  }

  @Override
  public boolean contains(String key) {
    return this.containsKey(key);
  }

  @Override
  public SharedPreferences.Editor edit() {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  @Override
  public synchronized Object put(Object k, Object o) {
    // Converting through Convert.toString keeps values as Strings, which getProperty needs, since
    // it returns null for non-String values.
    return super.put(k, Convert.toString(o,null));
  }

  public boolean load(File file) throws IOException
  {
    // A missing file returns false and keeps the current entries; an existing file goes through
    // the ISO 8859-1 InputStream overload of Properties.load, unlike the UTF-8 reader
    // ProductoHeader uses.
    if(!file.exists())
      return false;

    InputStream in = null;
    try {
      in= new FileInputStream(file);
      super.load(in);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
    return true;
  }

  public void store(File file, String comments)
  throws IOException
  {
    OutputStream out=null;
    try {
      // Truncates and rewrites the whole file; the stream is closed quietly even if writing fails.
      out= new FileOutputStream(file);
      super.store(out,comments);
    }
    finally {
      IOUtils.closeQuietly(out);
    }
  }
}
