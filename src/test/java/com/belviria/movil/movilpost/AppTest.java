/*
 * Robolectric tests of App start-up: one checks what a fresh start stores and imports, the other
 * clears data, changes saved settings and reruns onCreate. scheduler reads SyncScheduler's thread
 * field by reflection to see whether the timer is running.
 */
package com.belviria.movil.movilpost;

import static org.junit.Assert.*;

import com.belviria.movil.movilpost.config.AppConfigs;
import com.belviria.movil.movilpost.modelo.Producto;
import com.belviria.movil.movilpost.store.Regedit;
import com.belviria.movil.movilpost.sync.SyncScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void firstStartStoresDeviceIdAndImportsBundledFiles() {
        // Robolectric creates the App before each test, so start-up has already run by the time
        // this line is reached.
        assertNotNull(Regedit.get().deviceId());
        // assets/drive/catalogo.csv holds 8 products
        assertEquals(8, Producto.dao().count("1 = 1"));
        assertEquals("local", App.getSharedPreferences("SyncTask").getString("name", null));
    }

    /** A restart reads the stored settings, keeps the id, does not import again, and starts the timer only for ftp_sync_min > 0. */
    @Test
    public void secondStartReadsSettingsAndDoesNotImportAgain() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        String id = Regedit.get().deviceId();
        // Deleting the products and stopping the timer first means only a fresh import or restart
        // by onCreate could bring them back.
        Producto.dao().deleteAll();
        SyncScheduler.getAppTimer().stop();
        App.getSharedPreferences("Config").edit().putBoolean("menu_inv", false).commit();
        app.onCreate();
        assertFalse(AppConfigs.inst.menu_inv);
        // ftp_sync_min has no saved value yet, and the stopped timer has no thread.
        assertNull(scheduler());
        assertEquals(id, Regedit.get().deviceId());
        // Still zero after onCreate, so the bundled catalogue is not imported a second time.
        assertEquals(0, Producto.dao().count("1 = 1"));

        App.getSharedPreferences("Config").edit().putInt("ftp_sync_min", 5).commit();
        try {
            app.onCreate();
            assertTrue(scheduler().isAlive());
        } finally {
            // Stopping in finally keeps the timer thread from outliving the test.
            SyncScheduler.getAppTimer().stop();
        }
    }

    private static Thread scheduler() throws Exception {
        Field f = SyncScheduler.class.getDeclaredField("thread");
        // setAccessible lets the field be read whatever its access level.
        f.setAccessible(true);
        return (Thread) f.get(SyncScheduler.getAppTimer());
    }
}
