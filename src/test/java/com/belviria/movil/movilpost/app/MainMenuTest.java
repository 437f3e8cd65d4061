/*
 * Drives the login screen and the main menu through Robolectric, checking what the user sees and
 * which screen each grid item starts. Login stores the entered name in the Usuario session and
 * starts MainMenu, which shows that name as its action-bar subtitle. MainMenu builds its grid from
 * the Config shared preferences, which the tests write and then reload with AppConfigs.inst.leer()
 * before building a screen. The helpers click a grid position and return the next started intent,
 * or read the grid titles back from its adapter, so each test can compare exact lists.
 * Entradas/Salidas opens a warehouse dialog instead of starting an activity, so it gets its own
 * test.
 */
package com.belviria.movil.movilpost.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.belviria.movil.movilpost.App;
import com.belviria.movil.movilpost.R;
import com.belviria.movil.movilpost.adapter.MenuAdapter.GridItem;
import com.belviria.movil.movilpost.app.conf.ConfMenu;
import com.belviria.movil.movilpost.app.es.ESExistencias;
import com.belviria.movil.movilpost.app.invent.InventFolios;
import com.belviria.movil.movilpost.app.pick.PickFolios;
import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.Usuario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void loginOpensMainMenuWhoseItemsOpenTheirScreens() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The surrounding spaces check that the name is trimmed before it is stored; the session
        // is expected to hold "Ana".
        login.editUsuario.setText(" Ana ");
        login.findViewById(R.id.btnEntrar).performClick();
        assertEquals("Ana", Usuario.session().username);
        // The intent that Login started is handed to MainMenu, so the menu is built exactly as it
        // would be after this login.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals("Ana", menu.getActionBar().getSubtitle());
        assertEquals(Arrays.asList("Picking", "Inventario", "Entradas/Salidas", "Configuración"), titles(menu));
        // Position 2 is null and is skipped by the loop, because Entradas/Salidas starts no
        // activity directly.
        Class<?>[] screens = {PickFolios.class, InventFolios.class, null, ConfMenu.class};
        for (int i : new int[]{0, 1, 3}) {
            Intent next = click(menu, i);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Building each target with the menu's intent shows that it accepts that intent and
            // does not finish itself on start.
            assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get().isFinishing());
        }
    }

    @Test
    public void loginRefusesEmptyNameAndTakesScannedName() {
        // commit() writes synchronously, so leer() sees teclear_usr = false; with it off, the name
        // field must not raise the soft keyboard on focus.
        App.getSharedPreferences("Config").edit().putBoolean("teclear_usr", false).commit();
        AppConfigs.inst.leer();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertFalse(login.editUsuario.getShowSoftInputOnFocus());
        login.editUsuario.setText("");
        login.findViewById(R.id.btnEntrar).performClick();
        // An empty name puts the required-field error on the input itself and starts no activity.
        assertEquals(login.getString(R.string.input_required_Field), login.editUsuario.getError());
        assertNull(shadowOf(login).getNextStartedActivity());
        // a scanner types the name and ends it with Enter
        login.editUsuario.setText("Luis");
        // An Enter key-up alone must log in, just as the Entrar button does.
        login.editUsuario.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(MainMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Luis", Usuario.session().username);
    }

    @Test
    public void eachMenuFlagHidesItsItem() {
        String[] flags = {"menu_pick", "menu_inv", "menu_es", "menu_conf"};
        List<String> all = Arrays.asList("Picking", "Inventario", "Entradas/Salidas", "Configuración");
        for (int i = 0; i < flags.length; i++) {
            // clear() drops the flag from the previous round, so exactly one item is off each
            // time; for example, i = 2 turns off menu_es and leaves Picking, Inventario and
            // Configuración.
            App.getSharedPreferences("Config").edit().clear().putBoolean(flags[i], false).commit();
            AppConfigs.inst.leer();
            List<String> expected = new ArrayList<>(all);
            // remove(int) removes by index, which relies on flags and titles being in the same
            // order.
            expected.remove(i);
            assertEquals(expected, titles(Robolectric.buildActivity(MainMenu.class).setup().get()));
        }
    }

    @Test
    public void entradasSalidasNamesNewAlmacenOrPicksExisting() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        AlertDialog d = almacenDialog(menu);
        // Confirming with an empty name shows a toast, starts nothing and inserts no Almacen.
        ok(d);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(menu.getString(R.string.input_required_Field), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Almacen.dao().findAll().size());

        d = almacenDialog(menu);
        ((EditText) ((FrameLayout) d.findViewById(android.R.id.custom)).getChildAt(0)).setText("Bodega Norte");
        ok(d);
        // The new row is looked up by name, and its id must be the id_almacen extra sent to
        // ESExistencias.
        Almacen nueva = Almacen.dao().first("nombre = ?", "Bodega Norte");
        Intent es = shadowOf(menu).getNextStartedActivity();
        assertEquals(nueva.id, es.getLongExtra("id_almacen", 0));
        assertEquals(ESExistencias.class.getName(), es.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(ESExistencias.class, es).setup().get().isFinishing());

        d = almacenDialog(menu);
        // Once one Almacen exists, the dialog lists it; picking it starts the screen with that id
        // and creates nothing.
        assertEquals(1, d.getListView().getCount());
        shadowOf(d).clickOnItem(0);
        assertEquals(nueva.id, shadowOf(menu).getNextStartedActivity().getLongExtra("id_almacen", 0));
    }

    /**
     * The positive button's handler may post work, so the main looper is drained before the caller
     * checks.
     */
    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking position 2 must start no activity; idling lets the dialog appear before it is
     * fetched as the latest one.
     */
    private static AlertDialog almacenDialog(MainMenu menu) {
        assertNull(click(menu, 2));
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The item is clicked with a null view and an id equal to its position. getNextStartedActivity
     * consumes the intent and returns null when nothing was started.
     */
    private static Intent click(MainMenu menu, int i) {
        GridView grid = menu.findViewById(R.id.gridView);
        grid.performItemClick(null, i, i);
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Titles are read in adapter order, so a hidden item is absent rather than blank.
     */
    private static List<String> titles(MainMenu menu) {
        ListAdapter a = ((GridView) menu.findViewById(R.id.gridView)).getAdapter();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) t.add(((GridItem) a.getItem(i)).getTitulo());
        return t;
    }
}
