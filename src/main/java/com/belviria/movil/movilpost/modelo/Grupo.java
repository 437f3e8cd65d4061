/*
 * Plain table of group names, read and written only through the shared Dao that dao() returns.
 */
package com.belviria.movil.movilpost.modelo;

/**
 * A group name from the grupos CSV, offered as inventory group.
 */
public class Grupo {
    static final Dao<Grupo> DAO = new Dao<>(Grupo.class, "grupo");

    public long id;
    public String grupo;

    public static Dao<Grupo> dao() {
        return DAO;
    }
}
