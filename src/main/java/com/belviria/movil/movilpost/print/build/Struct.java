/*
 * Parses one tagged template section and fills it with values. The constructor treats the first
 * line as the tag plus comma-separated parameters and keeps the remaining lines as content.
 * compile substitutes %key% placeholders, then rewrites each line that the print package's
 * EtiBuild.substrWith flags for substr( ... ) through Def.SubStr. substr cuts a section out of the
 * whole template, and the nested subclasses only fix the tag name, with Record also reading its
 * three numeric parameters.
 */
package com.belviria.movil.movilpost.print.build;


import com.belviria.movil.movilpost.print.EtiBuild.Def;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import juno.text.Texts;
import juno.util.Collect;
import juno.util.Convert;

public class Struct {

    public final String name;
    public final List<String> params = new ArrayList<>();
    public String content;

    /**
     * source is expected to begin with the tag line, as substr returns it; a null source leaves
     * params empty and content null. Content lines are rejoined with newlines but with no leading
     * one, since the separator is only added from the second content line on.
     */
    public Struct(String name, String source) {
        this.name = name;

        if (source == null) return;
        StringBuilder sb = new StringBuilder();

        List<String> lines = Texts.splitNonRegex(source, "\n", false);
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);

            if (i == 0) {
                // Leer parametros de la primera linea, sin la etiqueta
                List<String> params = paramsOf(s, name);
                this.params.addAll(params);
                continue;
            } else {
                // No contar saltos de linea
                if (i > 1) sb.append("\n");
            }

            // Contenido de la estructura
            sb.append(s);
        }

        this.content = sb.toString();
    }

    /**
     * Replaces every %key% with the value's string form, one map entry at a time in the map's
     * iteration order; placeholders with no matching key stay in the text, and null content yields
     * an empty string.
     */
    public String compileVars(Map<String, Object> params) {
        if (content == null) return "";
        String compile = content;
        for (Map.Entry<String, Object> e : params.entrySet()) {
            compile = compile.replace("%" + e.getKey() + "%", Convert.toString(e.getValue()));
        }
        return compile;
    }

    /**
     * Lines are checked one by one after substitution, so a substr( ... ) form is only detected
     * within a single line; lines are rejoined with newlines.
     */
    public String compile(Map<String, Object> params) {
        List<String> lines = Texts.splitNonRegex(compileVars(params), "\n", false);

        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i);
            if (com.belviria.movil.movilpost.print.EtiBuild.substrWith(s, "substr(", ")")) {
                s = new Def.SubStr(s).compile();
            }
            lines.set(i, s);
        }

        return Collect.join(lines, "\n");
    }

    // @TAG p1, p2, ..., pN
    public static List<String> paramsOf(String definition, String tagName) {
        // Quitar el nombre de la etiqueta
        String params = definition.replace(tagName, "");

        // Leer parametros
        List<String> list = Texts.splitNonRegex(params, ",", false);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.get(i).trim());
        }
        return list;
    }

    /**
     * Returns the text from the start of desde up to, but not including, the first hasta after it,
     * so the tag line is kept and the end marker dropped; null if either marker is missing.
     */
    public static String substr(String texto, String desde, String hasta) {

        // Posicionar al inicio de la estructura
        int inicio = texto.indexOf(desde);
        if (inicio == -1) {
            return null;
        }

        // Posicionar al final de la estructura
        int fin = texto.indexOf(hasta, inicio);
        if (fin == -1) {
            return null;
        }

        // Extraer el area de la estructura
        return texto.substring(inicio, fin);
    }

    @Override
    public String toString() {
        return "Struct{" +
                "name='" + name + '\'' +
                ", params=" + params +
                ", content='" + content + '\'' +
                '}';
    }

    public static class Init extends Struct {
        public Init(String source) {
            super("@init", source);
        }
    }

    public static class Header extends Struct {
        public Header(String source) {
            super("@header", source);
        }
    }

    public static class Record extends Struct {
        public final int start;
        public final int sum;
        public final int limit;

        public Record(String source) {
            super("@record", source);

            // Missing parameters fall back to a start of 0, a step of 1 and a limit of 1 record
            // per page; "@record 20, 10, 200" gives 20, 10 and 200.
            start = params.size() > 0 ? Convert.toInt(params.get(0)) : 0;
            sum = 1 < params.size() ? Convert.toInt(params.get(1)) : 1;
            limit = 2 < params.size() ? Convert.toInt(params.get(2)) : 1;
        }
    }

    public static class Footer extends Struct {
        public Footer(String source) {
            super("@footer", source);
        }
    }

    public static class Finalize extends Struct {
        public Finalize(String source) {
            super("@finalize", source);
        }
    }
}
