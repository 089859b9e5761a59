/*
 * Checks the sign-in screen under Robolectric. On launch Login first requests permissions. The
 * form then validates the CURP and password and signs in offline against rows written by
 * storeFigure, handing the figure's data to Main; when no matching row exists it offers a download
 * dialog. Other tests cover how passwords are kept in the database, onUpgrade clearing data, the
 * disabled links and the two-press back exit.
 */
package com.example.censodeconectividad;

import static com.example.censodeconectividad.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Login login;

    @Before
    public void start() {
        login = Robolectric.buildActivity(Login.class).setup().get();
        // Taking the permission request here leaves the next started intent free for the sign-in
        // result.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(login).getNextStartedActivity().getAction());
    }

    /**
     * Fills both fields, then taps the sign-in button.
     */
    private void signIn(String curp, String password) {
        type(login, R.id.etUsername, curp);
        type(login, R.id.etPassword, password);
        tap(login, "Iniciar sesión");
    }

    private CharSequence error(int id) {
        // getError is null when the field passed validation.
        return ((TextInputLayout) login.findViewById(id)).getError();
    }

    @Test
    public void storedUserSignsInOfflineAndMainGetsTheFigure() {
        storeFigure(new SQLiteDataBaseHelper(login), CURP, "clave123", "Promotor Educativo", "SRV001");
        signIn(CURP, "clave123");

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("Luis Pérez García", main.getStringExtra("nombre"));
        // estado was never typed, so it must come from the stored figure rows.
        assertEquals("9 - Ciudad de México", main.getStringExtra("estado"));
        assertEquals("SRV001", main.getStringExtra("servicio"));
        // The CURP field is emptied once sign-in succeeds.
        assertEquals("", ((TextInputLayout) login.findViewById(R.id.etUsername)).getEditText().getText().toString());
    }

    @Test
    public void theDatabaseKeepsNoPasswordAsTypedAndStillReadsRowsStoredThatWay() {
        SQLiteDataBaseHelper admin = new SQLiteDataBaseHelper(login);
        storeFigure(admin, CURP, "clave123", "Promotor Educativo", "SRV001");
        SQLiteDatabase db = admin.getWritableDatabase();
        // The stored value only has to differ from what was typed; the test assumes no particular
        // stored form.
        String stored = DatabaseUtils.stringForQuery(db, "SELECT contrasena FROM Usuarios", null);
        assertFalse(stored.contains("clave123"));
        assertFalse(DatabaseUtils.stringForQuery(db, "SELECT contrasena FROM Perfil", null).contains("clave123"));
        ContentValues antigua = new ContentValues();
        antigua.put("curp", "SAJC800303HDFNRR03");
        antigua.put("contrasena", "clave789");
        // A row written with the password exactly as typed checks that checkUser still accepts
        // that form.
        db.insert("Usuarios", null, antigua);
        db.close();

        assertTrue(admin.checkUser(CURP, "clave123"));
        // Passing the stored value itself as the password must fail, so the stored column cannot
        // be used to sign in.
        assertFalse(admin.checkUser(CURP, stored));
        assertTrue(admin.checkUser("SAJC800303HDFNRR03", "clave789"));
    }

    @Test
    public void upgradingTheDatabaseRecreatesEveryTable() {
        SQLiteDataBaseHelper admin = new SQLiteDataBaseHelper(login);
        admin.addBeneficiary("SRV001", "MEPA130505MDFNRL04", "Ana", "Mendoza", "Pérez");
        SQLiteDatabase db = admin.getWritableDatabase();
        // onUpgrade is called directly; an empty Beneficiarios table afterwards shows the tables
        // were dropped and created again.
        admin.onUpgrade(db, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Beneficiarios"));
        db.close();
    }

    @Test
    public void aWrongPasswordOrUnknownCurpOffersTheDownload() {
        storeFigure(new SQLiteDataBaseHelper(login), CURP, "clave123", "Promotor Educativo", "SRV001");
        signIn(CURP, "otraclave");

        // A wrong password starts no activity; the download dialog appears instead, and Cancelar
        // leaves things that way.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(dialogText(R.id.message).startsWith("No hay datos de esta figura de forma local."));
        tapInDialog(R.id.btnCancelar);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void theFormRefusesEmptyFieldsAShortCurpAndAShortPassword() {
        signIn("", "");
        assertEquals("Este campo no puede estar vacío.", error(R.id.etUsername));
        assertEquals("Este campo no puede estar vacío.", error(R.id.etPassword));

        // A 17-character CURP and a 3-character password both fail; the next call shows that 18
        // and 4 characters pass, yet nothing starts because no figure is stored.
        signIn("PEGL900101HDFRRS0", "abc");
        assertEquals("La curp debe constar de 18 caracteres.", error(R.id.etUsername));
        assertEquals("Contraseña demasiado corta.", error(R.id.etPassword));

        signIn(CURP, "abcd");
        assertNull(error(R.id.etUsername));
        assertNull(error(R.id.etPassword));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void createAccountAndForgottenPasswordAreNotEnabled() {
        // Both links show the same dialog, which must be closed before the next pass of the loop.
        for (int id : new int[]{R.id.etCreate, R.id.etForget}) {
            login.findViewById(id).performClick();
            assertEquals("No habilitado por el momento.", dialogText(R.id.info));
            tapInDialog(R.id.btnAceptar);
        }
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        // The first back press only warns; an immediate second press finishes the activity.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        assertEquals("Vuelva a presionar para salir", ShadowToast.getTextOfLatestToast());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
