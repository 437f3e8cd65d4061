/*
 * Writes a text report by filling a mask once per query row: every column name found in the mask
 * is replaced by that row's value. The column names match the mask's tags because select() aliases
 * each SQL expression to its tag. fields() maps tags to SQL expressions, and filter() keeps only
 * the tags that appear in the mask. Subclasses supply mascara() and fields() and use select() to
 * build sql. Conf stores one mask per report kind in shared preferences.
 */
package com.belviria.movil.movilpost.reporte.internal;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.utils.KeyGen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import juno.util.Convert;
import juno.util.Strings;

/***
 * Genera reportes de texto por medio de sentencias SQL con una mascara prediseñada
 */
public abstract class ReportTxt extends ReportIt {

    public ReportTxt(String path) {
        super(path);
    }

    @Override
    public File toFile() throws IOException {
        // The file comes from crearTemp, so its name is the cleaned report name plus the report's
        // extension.
        File file = crearTemp();

        String mascara = mascara();

        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {

            for (Object[] record : records) {

                // Each row starts again from the full mask, and each column name is replaced
                // everywhere it appears. For example, the mask "{C} x {P}" with columns {C},{P}
                // and the row ["A1","5"] gives "A1 x 5".
                String line = mascara;

                for (int i = 0; i < columns.size(); i++) {
                    line = line.replace(columns.get(i), Convert.toString(record[i]));
                }
                writer.println(line);
            }
        }
        return file;
    }

    @Override
    public boolean isValid() {
        // With an empty mask the report counts as invalid, and EmailAsyncTask then attaches
        // nothing for it.
        return Strings.isNotEmpty(mascara());
    }

    /***
     * Obtiene la mascara del reporte de incentario. incluye los tags.
     *
     * @return cadena con la mascara del reporte.
     */
    public abstract String mascara();

    /**
     * Obtiene los campos disponibles del reporte.
     *
     * @return mapa de tag a expresion SQL
     */
    public abstract Map<String, String> fields();

    @Override
    public File generarArchivo() throws IOException {
        return super.generarArchivo();
    }

    /**
     * Keeps only the entries whose tag occurs somewhere in the mask. LinkedHashMap keeps them in
     * the order in which fields iterates them.
     */
    public Map<String, String> filter(Map<String, String> fields) {

        Map<String, String> map = new LinkedHashMap<>();
        String mascara = mascara();
        for (Map.Entry<String, String> column : fields.entrySet()) {
            String key = column.getKey();

            if (mascara.contains(key))
                map.put(key, column.getValue());
        }

        return map;
    }

    /**
     * With no fields the result is "*". Otherwise each entry becomes "expression AS 'tag'", and
     * the entries are joined by a comma and a newline. For example, {C}→codigo and {P}→precio give
     * "codigo AS '{C}',\nprecio AS '{P}'".
     */
    public String select(Map<String, String> fields) {

        if (fields.isEmpty())
            return "*";

        StringBuilder sql = new StringBuilder();
        int k = 0;
        for (Map.Entry<String, String> column : fields.entrySet()) {
            String key = column.getKey();
            String value = column.getValue();

            if (k > 0)
                sql.append(",\n");

            sql.append(value).append(" AS ").append('\'').append(key).append('\'');
            k++;
        }

        return sql.toString();
    }

    public String select() {
        return select(filter(fields()));
    }


    /**
     * Each Conf keeps its mask under the key name + "_mascara_qr_report" in the "ReportTxt"
     * preferences. setMascara only stages the change in the shared editor, and commit writes it.
     */
    public static class Conf {

        protected final SharedPreferences in;
        protected final SharedPreferences.Editor out;
        public String name;

        private Conf(String name) {
            this.name = name;
            this.in = App.getSharedPreferences("ReportTxt");
            this.out = in.edit();
        }

        public static Conf inventario() {
            return new Conf("inv");
        }


        /**
         * Copies the mask of each known Conf from the given preferences and commits each one. A
         * missing key yields null, which the editor treats as removing the key.
         */
        public static void escribirProp(SharedPreferences props) {

            Conf[] configs = new Conf[]{
                    inventario()
            };

            for (int i = 0; i < configs.length; i++) {
                Conf conf = configs[i];
                conf.setMascara(props.getString(conf.name + "_mascara_qr_report", null));
                conf.commit();
            }

        }

        public String getMascara() {
            // Unless KeyGen reports llave_activa as true, the mask is empty whatever is stored.
            return KeyGen.get().llave_activa() ? in.getString(name + "_mascara_qr_report", "") : "";
        }

        public void setMascara(String mascara) {
            out.putString(name + "_mascara_qr_report", mascara);
        }

        public boolean commit() {
            return out.commit();
        }
    }
}
