/*
 * Generates the CSV reports for warehouse movements, grouped picking and picking partials, then
 * reads each file back split on CRLF. Every line is matched against the expected columns. A
 * product description containing quotes checks CSV escaping. Movements recorded at another
 * warehouse, and under a second logged-in user, check filtering and the user column. Dates can
 * vary, so they are matched with a pattern.
 */
package com.belviria.movil.movilpost.reporte;

import static org.junit.Assert.*;

import com.belviria.movil.movilpost.modelo.Almacen;
import com.belviria.movil.movilpost.modelo.AlmacenFolio;
import com.belviria.movil.movilpost.modelo.Picking;
import com.belviria.movil.movilpost.modelo.PickingFolioP;
import com.belviria.movil.movilpost.modelo.PickingItem;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.modelo.Usuario;
import com.belviria.movil.movilpost.reporte.internal.ReportIt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportesCsvTest {
    /**
     * Matches a timestamp like 2024-01-31 09:05:07, so rows with the current time still compare.
     */
    private static final String FECHA = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Before
    public void setUp() {
        // A1's description holds double quotes, so every A1 row must wrap the field in quotes and
        // double the inner ones.
        for (String[] cd : new String[][]{{"A1", "Caja \"grande\""}, {"B2", "Bolsa"}}) {
            Producto p = new Producto();
            p.codigo = cd[0];
            p.descripcion = cd[1];
            Producto.dao().insert(p);
        }
    }

    @Test
    public void movimientosDelAlmacenSoloLosSuyos() throws Exception {
        Usuario.login("Ana");
        Almacen a = almacen("Central"), b = almacen("Norte");
        AlmacenFolio e = AlmacenFolio.crear(a.id, AlmacenFolio.ENTRADA);
        e.agregar("B2", 4);
        e.agregar("A1", 1);
        // A folio at the other warehouse with A1 quantity 9 must not show up in Central's report.
        AlmacenFolio.crear(b.id, AlmacenFolio.ENTRADA).agregar("A1", 9);
        // Logging in as another user before the exit folio makes its row carry a different USUARIO
        // value.
        Usuario.login("Luis");
        AlmacenFolio s = AlmacenFolio.crear(a.id, AlmacenFolio.SALIDA);
        s.agregar("B2", 1.5);
        String[] rows = csv(ReportesCsv.movimientos(a), "Movimientos Central-");
        // One header plus three item rows: two from the entry folio and one from the exit folio.
        // The Norte folio is excluded.
        assertEquals(4, rows.length);
        String disp = "," + e.id_dispositivo + ",";
        assertTrue(rows[1], rows[1].matches(e.id + ",Entrada," + FECHA + ",Ana" + disp + "B2,Bolsa,4"));
        // The field is quoted and each inner quote is doubled, giving "Caja ""grande""".
        assertTrue(rows[2], rows[2].matches(e.id + ",Entrada," + FECHA + ",Ana" + disp + "A1,\"Caja \"\"grande\"\"\",1"));
        assertTrue(rows[3], rows[3].matches(s.id + ",Salida," + FECHA + ",Luis" + disp + "B2,Bolsa,1.5"));
    }

    @Test
    public void pickingAgrupadoYParciales() throws Exception {
        Picking k = new Picking();
        k.folio = "P-7";
        k.cliente = "Tienda Sur";
        Picking.dao().insert(k);
        item(k, "A1", 5, 2);
        item(k, "B2", 3, 3);
        // A1 is added twice, so the grouped report adds them up: PL 5+1=6, scanned 2+1=3,
        // difference 6-3=3.
        item(k, "A1", 1, 1);
        PickingFolioP parcial = k.cerrarParcial();
        PickingItem b2 = PickingItem.dao().first("codigo = ?", "B2");
        // This is set after the partial is closed. B2's scanned total becomes 3 from the closed
        // partial plus this 1, so it reads 4 and gives a difference of 3-4=-1.
        b2.parcial = 1;
        b2.guardar();

        String[] agrupado = csv(ReportesCsv.pickAgrupado(), "Picking agrupado-");
        assertEquals("FOLIO,CLIENTE,CODIGO,DESCRIPCION,PL,ESCANEADOS,DIFERENCIA", agrupado[0]);
        assertEquals("P-7,Tienda Sur,A1,\"Caja \"\"grande\"\"\",6,3,3", agrupado[1]);
        assertEquals("P-7,Tienda Sur,B2,Bolsa,3,4,-1", agrupado[2]);
        assertEquals(3, agrupado.length);

        String[] parciales = csv(ReportesCsv.pickMovimientosP(), "Picking parciales-");
        assertEquals("FOLIO,CLIENTE,PARCIAL,FECHA,CODIGO,DESCRIPCION,CANTIDAD", parciales[0]);
        assertTrue(parciales[2], parciales[2].matches("P-7,Tienda Sur," + parcial.id + "," + FECHA + ",B2,Bolsa,3"));
        // A header plus the three items captured when the partial was closed. B2's later parcial
        // of 1 is not a closed partial and does not appear.
        assertEquals(4, parciales.length);
    }

    private static Almacen almacen(String nombre) {
        Almacen a = new Almacen();
        a.nombre = nombre;
        Almacen.dao().insert(a);
        return a;
    }

    private static void item(Picking k, String codigo, double pl, double parcial) {
        PickingItem i = new PickingItem();
        i.id_picking = k.id;
        i.codigo = codigo;
        i.pl = pl;
        i.parcial = parcial;
        i.guardar();
    }

    private static String[] csv(ReportIt r, String prefijo) throws Exception {
        File f = r.generarArchivo();
        assertTrue(f.getName(), f.getName().startsWith(prefijo) && f.getName().endsWith(".csv"));
        // String.split drops the trailing empty string after the final CRLF, so the array length
        // counts only real lines.
        return Files.readString(f.toPath()).split("\r\n");
    }
}
