/*
 * Checks the recover form: a 10-character CURP and an email with no domain get field errors and no
 * toast, while valid input shows a toast naming the email and empties both fields.
 */
package com.example.censodeconectividad;

import static com.example.censodeconectividad.Ui.*;
import static org.junit.Assert.*;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {

    @Test
    public void recoverChecksCurpAndEmailThenClearsAndNamesTheEmail() {
        Recover recover = Robolectric.buildActivity(Recover.class).setup().get();
        TextInputLayout curp = recover.findViewById(R.id.etUsername);
        TextInputLayout email = recover.findViewById(R.id.etEmail);

        type(recover, R.id.etUsername, "PEGL900101");
        type(recover, R.id.etEmail, "luis@");
        tap(recover, "Recuperar contraseña");
        assertEquals("La curp debe constar de 18 caracteres.", curp.getError());
        assertEquals("Formato inválido.", email.getError());
        // No toast means invalid input goes no further than the field errors.
        assertNull(ShadowToast.getLatestToast());

        type(recover, R.id.etUsername, CURP);
        type(recover, R.id.etEmail, "luis.perez@censo.mx");
        tap(recover, "Recuperar contraseña");
        // The toast repeats the email exactly as typed, and the fields are cleared after it.
        assertEquals("Formato correcto: luis.perez@censo.mx", ShadowToast.getTextOfLatestToast());
        assertEquals("", curp.getEditText().getText().toString());
        assertEquals("", email.getEditText().getText().toString());
    }
}
