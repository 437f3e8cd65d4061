/*
 * Drives the UI under Robolectric and prints what it shows instead of asserting anything. Login is
 * built, a user name is typed and the enter button clicked, and the intent it started is used to
 * build MainMenu, whose grid titles are printed. print(Activity) writes the title and subtitle,
 * and texts walks the view tree depth first.
 */
package com.belviria.movil.movilpost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belviria.movil.movilpost.app.Login;
import com.belviria.movil.movilpost.app.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start try (README): launches the app from its launcher screen under Robolectric and prints
 * what Login and then the main menu show. Run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        print(login);
        EditText usuario = login.findViewById(R.id.editUsuario);
        usuario.setText("Ana");
        login.findViewById(R.id.btnEntrar).performClick();
        // Under Robolectric the click only records the intent, so it is read back from the shadow
        // and started by hand.
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity menu = Robolectric.buildActivity(MainMenu.class, next).setup().get();
        print(menu);
        GridView grid = menu.findViewById(R.id.gridView);
        grid.measure(0, 0);
        // Measuring and laying out with a fixed screen size gives the grid real dimensions before
        // its item views are built.
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with no view to reuse inflates a fresh item for each position, from which
            // the title is read.
            print("  [" + i + "] " + ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.titulo)).getText());
        }
    }

    private static void print(Activity a) {
        print("== " + a.getClass().getSimpleName() + ": " + a.getTitle()
                + (a.getActionBar() != null && a.getActionBar().getSubtitle() != null ? " / " + a.getActionBar().getSubtitle() : ""));
        texts(a.getWindow().getDecorView());
    }

    private static void texts(View v) {
        // Views that are invisible or gone are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // EditText is tested before TextView because it is a subclass; it prints its hint and text
        // even when both are empty.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            print("  [" + e.getHint() + ": " + e.getText() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            print("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup && !(v instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void print(String s) {
        System.out.println(s);
    }
}
