/*
 * Builds a Cliente from the current CSV row, reading each column only when its header is mapped.
 */
package com.belviria.movil.movilpost.sync;

import com.belviria.movil.movilpost.modelo.Cliente;
import com.belviria.movil.movilpost.utils.CsvReader;

import juno.util.Convert;
import juno.util.Strings;

public class ClienteMetadata {

    public static Cliente csvToCliente(CsvReader csv) {

        Cliente cliente = new Cliente();

        // An unmapped column leaves its default: 0 for codigo and columna_precio, and an empty
        // string for the text fields.
        cliente.codigo = csv.isMapped("CODIGO") ? Convert.toLong(csv.get("CODIGO")) : 0L;

        cliente.razon_social = csv.isMapped("RAZON_SOCIAL") ? Strings.trim(csv.get("RAZON_SOCIAL")) : "";

        cliente.rfc = csv.isMapped("RFC") ? Strings.trim(csv.get("RFC")) : "";

        cliente.columna_precio = csv.isMapped("LISTA_PRECIOS") ? Convert.toInt(csv.get("LISTA_PRECIOS")) : 0;

        return cliente;
    }
}
