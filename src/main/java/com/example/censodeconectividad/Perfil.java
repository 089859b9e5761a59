/*
 * Shows a read-only profile of the name, CURP and password passed in as Intent extras by the menu
 * screen, under a toolbar with an up arrow.
 */
package com.example.censodeconectividad;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Perfil extends AppCompatActivity {

    private TextView etNombre;
    private TextView etCurp;
    private TextView etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Perfil");
        // Turns on the up arrow and replaces its icon with ic_arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow);

        etNombre = findViewById(R.id.etNombre);
        etCurp = findViewById(R.id.etCurp);
        etPassword = findViewById(R.id.etPassword);

        Intent perfil = getIntent();

        // Only the name is given an HTML label. The markup makes "Nombre:" bold, and the name is
        // appended unescaped after it.
        etNombre.setText(Html.fromHtml("<b>Nombre: </b>"+ perfil.getStringExtra("nombre")));
        etCurp.setText(perfil.getStringExtra("curp"));
        etPassword.setText(perfil.getStringExtra("contrasena"));

    }

}
