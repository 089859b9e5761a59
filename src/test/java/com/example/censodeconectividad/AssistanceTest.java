/*
 * Drives the attendance screen under Robolectric, starting the way a user would. The setup opens
 * Main with a figure's extras, picks the class menu item and builds Assistance from the intent
 * Main starts. Helpers feed in a camera thumbnail and a GPS fix through Robolectric shadows, count
 * Asistencias rows and build Historial from an intent. The after-step deletes the photo files
 * named with the test CURP. The tests cover a full register, the two refusals, and Historial's
 * filtering, ordering and refresh.
 */
package com.example.censodeconectividad;

import static com.example.censodeconectividad.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AssistanceTest {
    /**
     * This path must match Assistance.CAPTURAS, because files are checked and deleted here.
     */
    private static final File CAPTURAS = new File("/storage/emulated/0/Pictures/Capturas/");
    private Context app;
    private Assistance assistance;

    @Before
    public void openFromMain() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Main.class).putExtra("curp", CURP).putExtra("nombre", "Luis Pérez García")
                .putExtra("idfigura", "1").putExtra("nombrefigura", "Promotor Educativo").putExtra("servicio", "SRV001");
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        // Idling the main looper lets the work Main posted during setup finish before the menu is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_class);
        // The intent Main started for the class item carries the extras that Assistance reads in
        // onCreate.
        assistance = Robolectric.buildActivity(Assistance.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @After
    public void removePhotos() {
        // Only files starting with the test CURP are removed; listFiles returns null when the
        // folder is missing, and the loop guard covers that case.
        File[] fotos = CAPTURAS.listFiles((dir, name) -> name.startsWith(CURP));
        for (int i = 0; fotos != null && i < fotos.length; i++) {
            fotos[i].delete();
        }
    }

    private void takePhoto() {
        tap(assistance, "Tomar foto");
        // The recorded capture intent is what receiveResult uses to route the result back to
        // onActivityResult.
        Intent camera = shadowOf(assistance).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 40 by 30 bitmap is placed in the "data" extra, which is where Assistance reads the
        // camera's result.
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(assistance).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
    }

    private void gpsFix() {
        // The permission must be granted, or register skips the location lookup altogether.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4326);
        fix.setLongitude(-99.1332);
        // The shadow LocationManager then returns this fix from getLastKnownLocation for the GPS
        // provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private long rows() {
        // A new helper on the same application context opens the same database file the activity
        // writes to.
        SQLiteDatabase db = new SQLiteDataBaseHelper(app).getReadableDatabase();
        long rows = DatabaseUtils.queryNumEntries(db, "Asistencias");
        db.close();
        return rows;
    }

    private static Historial historial(Intent intent) {
        return Robolectric.buildActivity(Historial.class, intent).setup().get();
    }

    @Test
    public void anAttendanceIsStoredWithItsPhotoAndLocationAndHistorialShowsIt() {
        assertEquals("Luis Pérez García", ((TextView) assistance.findViewById(R.id.tvNombre)).getText().toString());
        // The figure text is the id and the figure name joined by " - ", which shows that Main
        // builds the figura extra from its own two extras.
        assertEquals("1 - Promotor Educativo", ((TextView) assistance.findViewById(R.id.tvFigura)).getText().toString());
        gpsFix();
        takePhoto();
        tap(assistance, "Registrar asistencia");

        assertEquals("Asistencia registrada.", ShadowToast.getTextOfLatestToast());
        // register ends by opening Historial, so the next started intent carries the CURP.
        Intent abierto = shadowOf(assistance).getNextStartedActivity();
        assertEquals(CURP, abierto.getStringExtra("curp"));
        RecyclerView lista = historial(abierto).findViewById(R.id.listView);
        assertEquals(1, lista.getAdapter().getItemCount());
        RecyclerView.ViewHolder fila = lista.findViewHolderForAdapterPosition(0);
        String nombre = ((TextView) fila.itemView.findViewById(android.R.id.text1)).getText().toString();
        // The pattern is the CURP, an underscore, eight digits, an underscore, six digits and
        // .jpg, matching the yyyyMMdd_HHmmss name.
        assertTrue(nombre.matches(CURP + "_\\d{8}_\\d{6}\\.jpg"));
        // A positive length shows the JPEG bytes were written, not just the name stored.
        assertTrue(new File(CAPTURAS, nombre).length() > 0);
    }

    @Test
    public void withoutAPhotoOrALocationNothingIsStored() {
        // The first tap has no photo; the later one has a photo but no granted location.
        tap(assistance, "Registrar asistencia");
        assertEquals("Falta la foto: tome una antes de registrar.", ShadowToast.getTextOfLatestToast());

        takePhoto();
        tap(assistance, "Registrar asistencia");
        assertEquals("Falta la ubicación: active el GPS e intente de nuevo.", ShadowToast.getTextOfLatestToast());
        // Zero rows confirms that neither refusal stored anything.
        assertEquals(0, rows());
    }

    @Test
    public void historialListsTheCurpsRowsNewestFirstAndRereadsOnSync() {
        SQLiteDataBaseHelper admin = new SQLiteDataBaseHelper(app);
        // Rows are inserted directly: two for the test CURP at different times, and one for
        // another CURP that must not be listed.
        admin.addAssistance(CURP, CURP + "_20261201_080000.jpg", "19.4", "-99.1", "2026-12-01 08:00:00");
        admin.addAssistance(CURP, CURP + "_20261202_080000.jpg", "19.4", "-99.1", "2026-12-02 08:00:00");
        admin.addAssistance("ROMA850505MDFMRN02", "ROMA850505MDFMRN02_20261203_080000.jpg", "19.4", "-99.1", "2026-12-03 08:00:00");
        // Clearing earlier intents makes the next started intent the one from this tap.
        shadowOf(assistance).clearNextStartedActivities();
        tap(assistance, "Ver pendientes");
        Historial historial = historial(shadowOf(assistance).getNextStartedActivity());
        RecyclerView lista = historial.findViewById(R.id.listView);
        assertEquals(2, lista.getAdapter().getItemCount());
        TextView primera = lista.findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1);
        // The later timestamp comes first, showing that Historial orders its rows newest first.
        assertEquals(CURP + "_20261202_080000.jpg", primera.getText().toString());

        admin.deleteAssistance(CURP + "_20261201_080000.jpg");
        admin.deleteAssistance(CURP + "_20261202_080000.jpg");
        // The sync item makes Historial read the table again; with both rows deleted, the adapter
        // is empty and the empty view shows.
        shadowOf(historial).clickMenuItem(R.id.action_sync);
        assertEquals(0, lista.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, historial.findViewById(R.id.empty).getVisibility());
    }
}
