/*
 * Turns the current row of a grouping CSV read during sync into a Grupo model.
 */
package com.belviria.movil.movilpost.sync;

import com.belviria.movil.movilpost.modelo.Grupo;
import com.belviria.movil.movilpost.utils.CsvReader;

public class GrupoMetadata {

  public static Grupo csvToGrupo(CsvReader csv) {
    Grupo model = new Grupo();
    // Only the "grupo" column is read, with outer spaces trimmed.
    model.grupo = csv.get("grupo").trim();
    return model;
  }
}
