/*
 * Checks a CURP and an email typed into a password-recovery form. On success it clears both fields
 * and shows a toast with the email. Each validator writes its own error message onto its field's
 * layout and returns whether the field passed.
 */
package com.example.censodeconectividad;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

public class Recover extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private TextInputLayout etUsername;
    private TextInputLayout etEmail;
    private String GET_RECOVER = "https://censo.example/AppCensoConectividad/getRecover.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Recuperar contraseña");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow);

        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);

    }

    /**
     * Trims the input first, so spaces around a CURP do not count toward the required 18
     * characters. For example, 17 characters fail with the length message.
     */
    private boolean validateUsername() {
        String val = etUsername.getEditText().getText().toString().trim();

        if (val.isEmpty()) {
            etUsername.setError("Este campo no puede estar vacío.");
            return false;
        } else if (val.length() != 18){
            etUsername.setError("La curp debe constar de 18 caracteres.");
            return false;
        } else {
            // Clears any error left from an earlier failed attempt.
            etUsername.setError(null);

            return true;
        }
    }

    private boolean validateEmail() {
        String emailPattern = "(?i)^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
        String val = etEmail.getEditText().getText().toString().trim();

        if (val.isEmpty()) {
            etEmail.setError("Este campo no puede estar vacío.");
            return false;
        } else if (!val.matches(emailPattern)){
            etEmail.setError("Formato inválido.");
            return false;
        } else {
            etEmail.setError(null);

            return true;
        }
    }

    public void inputRecover(View v) {

        // The non-short-circuit | runs both validators, so both fields show their errors at once
        // instead of only the first one.
        if(!validateUsername() | !validateEmail()){
            return;
        }

        // The values are read into locals before clear() empties the fields.
        String username = etUsername.getEditText().getText().toString().trim();
        String email = etEmail.getEditText().getText().toString().trim();

        clear();
        
        // The toast shows the trimmed email after the fields have been emptied.
        Toast.makeText(this, "Formato correcto: " + email, Toast.LENGTH_SHORT).show();
    }

    public void clear(){
        etUsername.getEditText().getText().clear();
        etEmail.getEditText().getText().clear();
    }

}
