/*
 * Checks the printer settings screen, ConfImpresoraAct, which is reached as the first entry of
 * ConfMenu. Values typed into the form and saved through fill must reappear when the screen is
 * rebuilt from the same intent. They must also be exposed through the Prefe singleton, whose
 * getPrinterSocket returns an EthernetPrinter for a network address or a FileSocket when file
 * output is chosen.
 */
package com.belviria.movil.movilpost.app.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.belviria.movil.movilpost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zaldanor.conn.EthernetPrinter;
import zaldanor.conn.FileSocket;

@RunWith(RobolectricTestRunner.class)
public class ConfImpresoraActTest {

    /**
     * Each call builds a new activity, so a second open shows only what was stored.
     */
    public static ConfImpresoraAct open(Intent intent) {
        return Robolectric.buildActivity(ConfImpresoraAct.class, intent).setup().get();
    }

    /**
     * pulgadas is a RadioButton id, not a number of inches; the final click on btnGuardar saves
     * the form.
     */
    public static void fill(ConfImpresoraAct a, String ip, String puerto, boolean archivo, boolean escPos, int pulgadas) {
        ((EditText) a.findViewById(R.id.editIp)).setText(ip);
        ((EditText) a.findViewById(R.id.editPuerto)).setText(puerto);
        ((CheckBox) a.findViewById(R.id.cbArchivo)).setChecked(archivo);
        ((CheckBox) a.findViewById(R.id.cbEscPos)).setChecked(escPos);
        ((RadioGroup) a.findViewById(R.id.rgrupPulgadas)).check(pulgadas);
        a.findViewById(R.id.btnGuardar).performClick();
    }

    @Test
    public void savedSettingsComeBackAfterRestartAndMakeTheSocket() {
        ConfMenu menu = Robolectric.buildActivity(ConfMenu.class).setup().get();
        ListView list = menu.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ConfImpresoraAct.class.getName(), intent.getComponent().getClassName());

        ConfImpresoraAct a = open(intent);
        // These are the defaults before anything is saved: port 9100 and the 2-inch option.
        assertEquals("9100", ((EditText) a.findViewById(R.id.editPuerto)).getText().toString());
        assertEquals(R.id.rbtn2pulgadas, ((RadioGroup) a.findViewById(R.id.rgrupPulgadas)).getCheckedRadioButtonId());
        // The spaces around the IP check that it is trimmed before it is stored; after saving, the
        // screen stays open.
        fill(a, " 127.0.0.1 ", "9101", false, true, R.id.rbtn3pulgadas);
        assertEquals("Configuración guardada", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a = open(intent);
        assertEquals("127.0.0.1", ((EditText) a.findViewById(R.id.editIp)).getText().toString());
        assertEquals("9101", ((EditText) a.findViewById(R.id.editPuerto)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.cbEscPos)).isChecked());
        assertEquals(R.id.rbtn3pulgadas, ((RadioGroup) a.findViewById(R.id.rgrupPulgadas)).getCheckedRadioButtonId());
        ConfImpresoraAct.Prefe prefe = ConfImpresoraAct.Prefe.getInstance();
        assertTrue(prefe.esEscPos());
        // A network address yields an EthernetPrinter whose socket address carries the saved host
        // and port.
        EthernetPrinter net = (EthernetPrinter) prefe.getPrinterSocket();
        assertEquals("127.0.0.1", net.socketAddress.getHostString());
        assertEquals(9101, net.socketAddress.getPort());

        // File output needs no address; a blank port falls back to 9100.
        fill(a, "", "", true, false, R.id.rbtn2pulgadas);
        // leer() reloads Prefe from storage after the second save, so puerto shows the 9100
        // fallback rather than the earlier 9101.
        prefe.leer();
        assertEquals(9100, prefe.puerto);
        // With file output checked, the IP field is disabled.
        assertFalse(a.findViewById(R.id.editIp).isEnabled());
        assertEquals(prefe.archivo(), ((FileSocket) prefe.getPrinterSocket()).getFile());
    }

    @Test
    public void aNetworkPrinterWithoutAddressIsNotSaved() {
        ConfImpresoraAct a = open(new Intent().putExtra("modoConf", false));
        // A lone space counts as no address: the IP field gets an error, the screen stays open,
        // and esEscPos stays false, which shows the escPos choice was not stored.
        fill(a, " ", "9101", false, true, R.id.rbtn3pulgadas);
        assertNotNull(((EditText) a.findViewById(R.id.editIp)).getError());
        assertFalse(a.isFinishing());
        assertFalse(ConfImpresoraAct.Prefe.getInstance().esEscPos());
    }
}
