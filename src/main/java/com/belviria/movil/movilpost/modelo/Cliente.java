/*
 * Client row whose sync matches existing rows by codigo rather than by id.
 */
package com.belviria.movil.movilpost.modelo;

/**
 * Client from the clientes CSV; columna_precio is the client's price list.
 */
public class Cliente {
    static final Dao<Cliente> DAO = new Dao<>(Cliente.class, "cliente");

    public long id;
    public long codigo;
    public String razon_social, rfc;
    public int columna_precio;

    public static Dao<Cliente> dao() {
        return DAO;
    }

    /**
     * Replaces the client with the same codigo or adds it. A client without codigo is skipped.
     * Returns whether a row was written.
     */
    public boolean sync() {
        if (codigo == 0) return false;
        // Taking the stored id makes save update that row instead of inserting a duplicate; codigo
        // 15 already stored at id 7 is rewritten in place.
        Cliente c = DAO.first("codigo = ?", codigo);
        if (c != null) id = c.id;
        DAO.save(this);
        return true;
    }
}
