/*
 * Each helper advances one screen, asserting that the next started activity is the expected class
 * before building it, so a wrong navigation fails at the step where it happens. Scans type into an
 * EditText, dispatch an Enter key-up and then drain the main looper, so any dialogs and work they
 * trigger have run before the caller inspects them. Dialog buttons are pressed on whichever
 * AlertDialog Robolectric showed last.
 */
package com.belviria.movil.movilpost.app.invent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.app.MainMenu;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The inventory screens reached as a user reaches them: MainMenu → InventFolios → InventFolio → InventGrupos → InventItems. */
final class Inv {
    static final String ARROZ = "7501000000011", TV = "7501000000080"; // catalog rows of assets/drive; TV has concept control

    /**
     * Consumes the next started intent, so consecutive calls see different starts; if nothing was
     * started, getComponent is called on null and the test fails.
     */
    static Intent next(Activity from, Class<?> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static <A extends Activity> A open(Intent i, Class<A> c) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static InventFolios lista() {
        // MainMenu is built with a null intent, and position 1 is then clicked on its grid.
        MainMenu m = open(null, MainMenu.class);
        ((GridView) m.findViewById(R.id.gridView)).performItemClick(null, 1, 1); // Inventario
        return open(next(m, InventFolios.class), InventFolios.class);
    }

    /** A new inventory's form, from the list's button. */
    static InventFolio menu() {
        InventFolios l = lista();
        l.findViewById(R.id.fab).performClick();
        return open(next(l, InventFolio.class), InventFolio.class);
    }

    /** The form of the inventory at pos, through the row's "Editar" entry. */
    static InventFolio editar(InventFolios l, int pos) {
        ListView lv = l.findViewById(R.id.listView);
        // The long-click listener is called directly with a null view; item 0 of the dialog it
        // shows is taken as the Editar entry.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return open(next(l, InventFolio.class), InventFolio.class);
    }

    static void fill(InventFolio f, String folio, String desc) {
        f.editFolio.setText(folio);
        f.editDescripcion.setText(desc);
        // The fab saves the form and is expected to start InventGrupos, which nuevo relies on.
        f.findViewById(R.id.fab).performClick();
    }

    static InventGrupos nuevo(String folio) {
        InventFolio f = menu();
        fill(f, folio, "Conteo");
        return open(next(f, InventGrupos.class), InventGrupos.class);
    }

    static Intent grupo(InventGrupos g, int pos) {
        ((ListView) g.findViewById(R.id.listView)).performItemClick(null, pos, 0);
        return next(g, InventItems.class);
    }

    static void read(EditText e, String text) {
        e.setText(text);
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** A scan; the quantity dialog (inv_con_cod_cant, on by default) is confirmed with what it proposes. */
    static void scan(InventItems it, String codigo) {
        read(it.findViewById(R.id.editCodigo), codigo);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    static Intent scanConceptos(InventItems it, String codigo) {
        read(it.findViewById(R.id.editCodigo), codigo);
        // The concepts screen is started for a result, so its intent is read from
        // getNextStartedActivityForResult.
        Intent i = shadowOf(it).getNextStartedActivityForResult().intent;
        assertEquals(InventConceptos.class.getName(), i.getComponent().getClassName());
        return i;
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
