/*
 * Keeps one session user for the whole process in a static field, backed by the usuario table and
 * by the last username saved in preferences. Both methods are synchronized, so the lazy first
 * login happens once and later readers see the same object.
 */
package com.belviria.movil.movilpost.modelo;

import com.belviria.movil.movilpost.App;

import java.util.Date;

/**
 * Who is working. The last user who logged in stays the session user after a restart, so
 * background syncs stamp records with that name.
 */
public class Usuario {
    private static final String TAG = "usuario";
    static final Dao<Usuario> DAO = new Dao<>(Usuario.class, "usuario");
    private static Usuario session;

    public long id;
    public String username;
    public Date fecha_creacion = new Date();

    /**
     * Never null: with no login yet, the last user (or "Usuario") is logged in.
     */
    public static synchronized Usuario session() {
        if (session == null) {
            // The default name is used only when preferences hold none. login then creates that
            // user's row if it is missing.
            login(App.getSharedPreferences(TAG).getString("username", "Usuario"));
        }
        return session;
    }

    /**
     * Makes the user with this name, created if new, the session user.
     */
    public static synchronized Usuario login(String username) {
        Usuario u = DAO.first("username = ?", username);
        if (u == null) {
            u = new Usuario();
            u.username = username;
            DAO.insert(u);
        }
        App.getSharedPreferences(TAG).edit().putString("username", username).apply();
        return session = u;
    }
}
