/*
 * Exercises the parts of the app that talk to a server: downloading a figure on first sign-in, the
 * error and no-network dialogs, and the sync that NetworkStateChecker runs on a connectivity
 * broadcast. Each test drives Login's form, then uses await until the background work reaches the
 * database or a dialog. The sync test seeds users, beneficiaries, attendance rows and photo files,
 * then checks what landed in the STUB_UPLOADS folder and what stayed in the local database.
 */
package com.example.censodeconectividad;

import static com.example.censodeconectividad.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.example.censodeconectividad.CheckNetwork.NetworkStateChecker;
import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs that talk to the server: run with the stand-in serving (stubs/run.sh). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerJobsTest {
    /**
     * SUPERVISOR is seeded as a Promotor Educativo and must come back from the sync with
     * Supervisor de Módulo; ZONA only has attendance rows.
     */
    private static final String SUPERVISOR = "SAJC800303HDFNRR03";
    private static final String ZONA = "GOTM750707MDFNRR04";
    /**
     * stringForQuery returns the first row's value, so this reads one beneficiary CURP of the
     * service.
     */
    private static final String BENEFICIARIO = "SELECT curp_beneficiario FROM Beneficiarios WHERE servicio_beneficiario = ?";
    private Login login;
    private SQLiteDataBaseHelper admin;

    @Before
    public void start() {
        login = Robolectric.buildActivity(Login.class).setup().get();
        // Clears the permission request Login starts, so the next started intent is the sign-in
        // result.
        shadowOf(login).clearNextStartedActivities();
        admin = new SQLiteDataBaseHelper(login);
    }

    private void signIn(String curp, String password) {
        type(login, R.id.etUsername, curp);
        type(login, R.id.etPassword, password);
        tap(login, "Iniciar sesión");
    }

    private String query(String sql, String... args) {
        // Each query opens and closes its own handle; stringForQuery throws when the query returns
        // no row.
        SQLiteDatabase db = admin.getReadableDatabase();
        String value = DatabaseUtils.stringForQuery(db, sql, args);
        db.close();
        return value;
    }

    @Test
    public void firstSignInDownloadsTheFigureAndTheNextOneWorksOffline() throws Exception {
        signIn(CURP, "clave123");
        // Aceptar in the offer dialog starts the download, and await waits because the Main intent
        // only arrives after background work.
        tapInDialog(R.id.btnAceptar);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals("Luis Pérez García", main.getStringExtra("nombre"));
        assertEquals("12 - Módulo Azcapotzalco", main.getStringExtra("modulo"));
        assertEquals("SRV001", main.getStringExtra("servicio"));
        // Three beneficiaries of the service were saved, and the password was kept in a form other
        // than the one typed.
        assertEquals("3", query("SELECT COUNT(*) FROM Beneficiarios WHERE servicio_beneficiario = ?", "SRV001"));
        assertEquals("Luis", query("SELECT nombre FROM Perfil WHERE curp = ?", CURP));
        assertFalse(query("SELECT contrasena FROM Usuarios WHERE curp = ?", CURP).contains("clave123"));

        // The second sign-in finds the stored rows and opens Main with no dialog.
        signIn(CURP, "clave123");
        assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedDownloadShowsTheErrorDialog() throws Exception {
        signIn(CURP, "malaclave");
        tapInDialog(R.id.btnAceptar);
        // The refused download ends in an error dialog, and the bad password still cannot sign in.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error) != null);
        assertTrue(dialogText(R.id.error).startsWith("Se produjo un error al obtener los datos de la figura."));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(admin.checkUser(CURP, "malaclave"));
    }

    @Test
    public void withoutANetworkTheDownloadAsksForOne() {
        // A null active network makes the device look offline, so the dialog asks for a connection
        // instead of downloading.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signIn(CURP, "clave123");
        tapInDialog(R.id.btnAceptar);
        assertEquals("Esta acción requiere una conexión wifi o red de datos.", dialogText(R.id.info));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void syncUploadsPendingAttendancesAndRefreshesStoredUsers() throws Exception {
        // SUPERVISOR starts with an old password, figure and beneficiary, all of which the sync
        // must replace.
        storeFigure(admin, SUPERVISOR, "vieja", "Promotor Educativo", "SRV002");
        admin.addBeneficiary("SRV002", "VIEJ000000HDFXXX00", "Viejo", "Registro", "Local");
        String conFoto = CURP + "_20261210_090000.jpg";
        File foto = new File("/storage/emulated/0/Pictures/Capturas/", conFoto);
        foto.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(foto)) {
            // A non-empty JPEG for the test CURP's row; this file must reach the uploads folder.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        admin.addAssistance(CURP, conFoto, "19.43", "-99.13", "2026-12-10 09:00:00");
        // Two ZONA rows on the same day with no files on disk; the assertions show they arrive as
        // one text file named with the CURP and the day, and no .jpg.
        admin.addAssistance(ZONA, ZONA + "_20261211_090000.jpg", "19.51", "-98.88", "2026-12-11 09:00:00");
        admin.addAssistance(ZONA, ZONA + "_20261211_170000.jpg", "19.51", "-98.88", "2026-12-11 17:00:00");
        File vacia = new File(foto.getParentFile(), SUPERVISOR + "_20261212_090000.jpg");
        // An empty file for SUPERVISOR also ends up as a day text file rather than as a photo.
        vacia.createNewFile();
        admin.addAssistance(SUPERVISOR, vacia.getName(), "19.40", "-99.10", "2026-12-12 09:00:00");
        String ajena = "ZZZZ000000HDFZZZ00_20261211_090000.jpg";
        // This row is the only one left after the sync, as the assertions below show.
        admin.addAssistance("ZZZZ000000HDFZZZ00", ajena, "19.51", "-98.88", "2026-12-11 09:00:00");

        // The connectivity broadcast is what starts NetworkStateChecker's sync.
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until one attendance row is left, the supervisor's figure is refreshed and
        // SRV002's beneficiaries are replaced.
        await(() -> query("SELECT COUNT(*) FROM Asistencias").equals("1")
                && "Carlos".equals(query("SELECT nombre FROM Figuras WHERE curp = ?", SUPERVISOR))
                && "MEPA130505MDFNRL04".equals(query(BENEFICIARIO, "SRV002")));
        foto.delete();
        vacia.delete();

        assertEquals(ajena, query("SELECT nombre_foto FROM Asistencias"));
        File uploads = new File(System.getenv("STUB_UPLOADS"));
        assertTrue(new File(uploads, conFoto).length() > 0);
        assertTrue(new File(uploads, ZONA + "_2026-12-11.txt").exists());
        assertTrue(new File(uploads, SUPERVISOR + "_2026-12-12.txt").exists());
        assertFalse(new File(uploads, ZONA + "_20261211_090000.jpg").exists() || new File(uploads, ZONA + "_20261211_170000.jpg").exists());

        // The new password works and is stored in neither table as typed.
        assertTrue(admin.checkUser(SUPERVISOR, "clave789"));
        assertFalse(query("SELECT contrasena FROM Usuarios WHERE curp = ?", SUPERVISOR).contains("clave789"));
        assertFalse(query("SELECT contrasena FROM Perfil WHERE curp = ?", SUPERVISOR).contains("clave789"));
        assertEquals("Carlos", query("SELECT nombre FROM Perfil WHERE curp = ?", SUPERVISOR));
        assertEquals("Supervisor de Módulo", query("SELECT nombre_figura FROM Figuras WHERE curp = ?", SUPERVISOR));
        // One beneficiary for SRV002 shows the old local row was replaced, not added to.
        assertEquals("1", query("SELECT COUNT(*) FROM Beneficiarios WHERE servicio_beneficiario = ?", "SRV002"));
    }

    @Test
    public void theReceiverReturnsBeforeThePingEnds() throws Exception {
        CountDownLatch returned = new CountDownLatch(1), pinged = new CountDownLatch(1);
        boolean[] returnedFirst = {false};
        // isOnline blocks until the test signals that onReceive has returned, then records whether
        // that signal arrived.
        NetworkStateChecker checker = new NetworkStateChecker() {
            @Override
            public boolean isOnline() {
                try {
                    // await returns true only if returned was counted down within two seconds; if
                    // isOnline ran on the caller's thread, it would time out here and record
                    // false.
                    returnedFirst[0] = returned.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                pinged.countDown();
                return false;
            }
        };
        // onReceive must return before isOnline finishes, which shows the ping runs on another
        // thread.
        checker.onReceive(login, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        returned.countDown();
        // pinged proves isOnline ran at all; returnedFirst proves it saw onReceive return first.
        assertTrue(pinged.await(5, TimeUnit.SECONDS));
        assertTrue(returnedFirst[0]);
    }
}
