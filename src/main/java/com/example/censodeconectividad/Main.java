/*
 * Shows the signed-in user's data from the string extras of the Intent that started this screen.
 * Which menu items and location rows are visible depends on the role name in "nombrefigura" and on
 * the "servicio" extra. onCreate binds the views and fills their text. onCreateOptionsMenu runs
 * later and changes visibility on those same views, so it needs the fields that onCreate set. Menu
 * actions open other screens by copying some extras into new Intents. Both Back and the close item
 * lead to one confirmation dialog, which returns to Login.
 */
package com.example.censodeconectividad;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Main extends AppCompatActivity {

    /**
     * CURP copied from the launching Intent at the end of onCreate.
     */
    String curp;
    /**
     * Each tv* field shows a value from the Intent. Each et* field is the companion view on the
     * same row and is hidden or shown together with its tv* partner in onCreateOptionsMenu.
     */
    private TextView tvNombre;
    private TextView tvCurp;
    private TextView tvFigura;
    private TextView tvEstado;
    private TextView tvSostenimiento;
    private TextView tvModulo;
    private TextView etModulo;
    private TextView tvServicio;
    private TextView etServicio;
    private TextView tvMunicipio;
    private TextView etMunicipio;
    private TextView tvLocalidad;
    private TextView etLocalidad;
    private TextView tvZona;
    private TextView etZona;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Locks the screen to portrait, so rotation does not recreate the activity with the same
        // Intent.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar above has attached the
        // toolbar.
        getSupportActionBar().setTitle("Menu");

        tvNombre = findViewById(R.id.tvNombre);
        tvCurp = findViewById(R.id.tvCurp);
        tvFigura = findViewById(R.id.tvFigura);
        tvEstado = findViewById(R.id.tvEstado);
        tvSostenimiento = findViewById(R.id.tvSostenimiento);
        etZona = findViewById(R.id.etZona);
        tvZona = findViewById(R.id.tvZona);
        etModulo = findViewById(R.id.etModulo);
        tvModulo = findViewById(R.id.tvModulo);
        etServicio = findViewById(R.id.etServicio);
        tvServicio = findViewById(R.id.tvServicio);
        etMunicipio = findViewById(R.id.etMunicipio);
        tvMunicipio = findViewById(R.id.tvMunicipio);
        etLocalidad = findViewById(R.id.etLocalidad);
        tvLocalidad = findViewById(R.id.tvLocalidad);

        Intent main = getIntent();

        // A missing extra gives null, which setText shows as an empty field.
        tvNombre.setText(main.getStringExtra("nombre"));
        tvCurp.setText(main.getStringExtra("curp"));
        // Joins id and role name with " - ". For example, idfigura "2" and nombrefigura
        // "Supervisor de Módulo" show "2 - Supervisor de Módulo". A missing part appears as the
        // text "null".
        tvFigura.setText(main.getStringExtra("idfigura") + " - " + main.getStringExtra("nombrefigura"));
        tvEstado.setText(main.getStringExtra("estado"));
        tvSostenimiento.setText(main.getStringExtra("sostenimiento"));
        // Every location row is filled here even if it is hidden later. Visibility is decided only
        // in onCreateOptionsMenu.
        tvZona.setText(main.getStringExtra("zona"));
        tvModulo.setText(main.getStringExtra("modulo"));
        tvServicio.setText(main.getStringExtra("servicio"));
        tvMunicipio.setText(main.getStringExtra("municipio"));
        tvLocalidad.setText(main.getStringExtra("localidad"));
        curp = main.getStringExtra("curp");

    }

    @Override
    public void onBackPressed(){
        // Back never leaves directly. It always opens the logout confirmation, and only its accept
        // button finishes this activity.
        closeSesion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        // The inflate must come first: findItem on action_padron and action_class below returns
        // null until these items are in the menu.
        getMenuInflater().inflate(R.menu.action_main, menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        Menu menusup = toolbar.getMenu();

        Intent intent = getIntent();
        // Both values are read again from the Intent instead of being stored in fields. The role
        // checks below compare them by exact, case-sensitive string equality.
        final String Figura =  intent.getStringExtra("nombrefigura");
        final String Servicio = intent.getStringExtra("servicio");

        // The role blocks are separate ifs, not else-ifs, but the names differ, so at most one
        // block runs. A role matching none leaves the menu and rows as the layout defines them.
        if(Figura.equals("Promotor Educativo")){
            // The service arrives as a string, so "null" or "NULL" text means no service is
            // assigned. In that case every location row is hidden.
            if(Servicio.equals("null") || Servicio.equals("NULL")){
                menusup.findItem(R.id.action_padron).setVisible(false);
                menusup.findItem(R.id.action_class).setVisible(false);
                etZona.setVisibility(View.GONE);
                tvZona.setVisibility(View.GONE);
                etModulo.setVisibility(View.GONE);
                tvModulo.setVisibility(View.GONE);
                etServicio.setVisibility(View.GONE);
                tvServicio.setVisibility(View.GONE);
                etMunicipio.setVisibility(View.GONE);
                tvMunicipio.setVisibility(View.GONE);
                etLocalidad.setVisibility(View.GONE);
                tvLocalidad.setVisibility(View.GONE);
            }
            else{
                // Only this role, with a service assigned, gets the roster and class items. They
                // open beneficiariesList and assistance.
                menusup.findItem(R.id.action_padron).setVisible(true);
                menusup.findItem(R.id.action_class).setVisible(true);
                etZona.setVisibility(View.VISIBLE);
                tvZona.setVisibility(View.VISIBLE);
                etModulo.setVisibility(View.VISIBLE);
                tvModulo.setVisibility(View.VISIBLE);
                etServicio.setVisibility(View.VISIBLE);
                tvServicio.setVisibility(View.VISIBLE);
                etMunicipio.setVisibility(View.VISIBLE);
                tvMunicipio.setVisibility(View.VISIBLE);
                etLocalidad.setVisibility(View.VISIBLE);
                tvLocalidad.setVisibility(View.VISIBLE);
            }
        }

        if(Figura.equals("Supervisor de Módulo")){
            // Supervisors never see the roster or class items, whatever their service.
            menusup.findItem(R.id.action_padron).setVisible(false);
            menusup.findItem(R.id.action_class).setVisible(false);
            if(Servicio.equals("null") || Servicio.equals("NULL")){
                etZona.setVisibility(View.GONE);
                tvZona.setVisibility(View.GONE);
                etModulo.setVisibility(View.GONE);
                tvModulo.setVisibility(View.GONE);
                etServicio.setVisibility(View.GONE);
                tvServicio.setVisibility(View.GONE);
                etMunicipio.setVisibility(View.GONE);
                tvMunicipio.setVisibility(View.GONE);
                etLocalidad.setVisibility(View.GONE);
                tvLocalidad.setVisibility(View.GONE);
            }
            else{
                // With a service, a supervisor sees the zona and modulo values and the modulo
                // companion. etZona is not changed here, so it keeps whatever visibility the
                // layout gave it. The servicio, municipio and localidad rows are hidden.
                tvZona.setVisibility(View.VISIBLE);
                etModulo.setVisibility(View.VISIBLE);
                tvModulo.setVisibility(View.VISIBLE);
                etServicio.setVisibility(View.GONE);
                tvServicio.setVisibility(View.GONE);
                etMunicipio.setVisibility(View.GONE);
                tvMunicipio.setVisibility(View.GONE);
                etLocalidad.setVisibility(View.GONE);
                tvLocalidad.setVisibility(View.GONE);
            }
        }

        if(Figura.equals("Coordinador de Zona")){
            menusup.findItem(R.id.action_padron).setVisible(false);
            menusup.findItem(R.id.action_class).setVisible(false);
            if(Servicio.equals("null") || Servicio.equals("NULL")){
                etZona.setVisibility(View.GONE);
                tvZona.setVisibility(View.GONE);
                etModulo.setVisibility(View.GONE);
                tvModulo.setVisibility(View.GONE);
                etServicio.setVisibility(View.GONE);
                tvServicio.setVisibility(View.GONE);
                etMunicipio.setVisibility(View.GONE);
                tvMunicipio.setVisibility(View.GONE);
                etLocalidad.setVisibility(View.GONE);
                tvLocalidad.setVisibility(View.GONE);
            }
            else{
                // A zone coordinator with a service sees only the zona row. All narrower rows stay
                // hidden.
                etZona.setVisibility(View.VISIBLE);
                tvZona.setVisibility(View.VISIBLE);
                etModulo.setVisibility(View.GONE);
                tvModulo.setVisibility(View.GONE);
                etServicio.setVisibility(View.GONE);
                tvServicio.setVisibility(View.GONE);
                etMunicipio.setVisibility(View.GONE);
                tvMunicipio.setVisibility(View.GONE);
                etLocalidad.setVisibility(View.GONE);
                tvLocalidad.setVisibility(View.GONE);
            }
        }

        // The regional and state coordinator roles hide every location row and both restricted
        // items, whether or not a service is set.
        if(Figura.equals("Coordinador Académico Regional")){
            menusup.findItem(R.id.action_padron).setVisible(false);
            menusup.findItem(R.id.action_class).setVisible(false);
            etZona.setVisibility(View.GONE);
            tvZona.setVisibility(View.GONE);
            etModulo.setVisibility(View.GONE);
            tvModulo.setVisibility(View.GONE);
            etServicio.setVisibility(View.GONE);
            tvServicio.setVisibility(View.GONE);
            etMunicipio.setVisibility(View.GONE);
            tvMunicipio.setVisibility(View.GONE);
            etLocalidad.setVisibility(View.GONE);
            tvLocalidad.setVisibility(View.GONE);
        }

        if(Figura.equals("Coordinador Académico Estatal")){
            menusup.findItem(R.id.action_padron).setVisible(false);
            menusup.findItem(R.id.action_class).setVisible(false);
            etZona.setVisibility(View.GONE);
            tvZona.setVisibility(View.GONE);
            etModulo.setVisibility(View.GONE);
            tvModulo.setVisibility(View.GONE);
            etServicio.setVisibility(View.GONE);
            tvServicio.setVisibility(View.GONE);
            etMunicipio.setVisibility(View.GONE);
            tvMunicipio.setVisibility(View.GONE);
            etLocalidad.setVisibility(View.GONE);
            tvLocalidad.setVisibility(View.GONE);
        }

        // Passes the toolbar's menu, where the items were changed, to the superclass and returns
        // its result.
        return super.onCreateOptionsMenu(menusup);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to consume the click. Any other id, including the home
        // button, goes to the superclass.
        switch (item.getItemId()){

            case R.id.action_cerrar:
                closeSesion();
                return true;

            case R.id.action_perfil:
                perfil();
                return true;

            case R.id.action_padron:
                beneficiariesList();
                return true;

            case R.id.action_class:
                assistance();
                return true;

            case R.id.action_info:
                About();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards only the service to the roster screen. The service identifies whose beneficiaries
     * are listed there.
     */
    public void beneficiariesList(){
        Intent intent = getIntent();
        Intent info = new Intent(getApplicationContext(), BeneficiariesList.class);

        info.putExtra("servicio",intent.getStringExtra("servicio"));

        startActivity(info);
    }

    public void assistance(){
        Intent intent = getIntent();
        Intent assistance = new Intent(getApplicationContext(), Assistance.class);

        assistance.putExtra("nombre",intent.getStringExtra("nombre"));
        assistance.putExtra("curp",intent.getStringExtra("curp"));
        // Builds the role label in the same "id - name" form as tvFigura in onCreate.
        assistance.putExtra("figura",intent.getStringExtra("idfigura") + " - " + intent.getStringExtra("nombrefigura"));

        startActivity(assistance);
    }

    /**
     * Forwards name, CURP and password from the login Intent, so the profile screen needs no fetch
     * of its own.
     */
    public void perfil(){
        Intent intent = getIntent();
        Intent perfil = new Intent(getApplicationContext(), Perfil.class);

        perfil.putExtra("nombre",intent.getStringExtra("nombre"));
        perfil.putExtra("curp",intent.getStringExtra("curp"));
        perfil.putExtra("contrasena",intent.getStringExtra("contrasena"));

        startActivity(perfil);
    }

    public void About(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        // The parent is null because the AlertDialog provides the container once setView is
        // called.
        View view = layoutInflater.inflate(R.layout.dialog_about, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The button is looked up on the inflated dialog view, not on the activity, because it
        // exists only inside the dialog layout.
        Button btn = view.findViewById(R.id.btnAceptar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    public void closeSesion(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_close, null);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The message is set in code, so the same dialog_close layout can carry other prompts.
        TextView message = view.findViewById(R.id.message);
        message.setText("¿Esta seguro que quiere cerrar sesión en la aplicación?");

        Button btnCancelar = view.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens Login and finishes this activity. Back from Login therefore cannot return
                // to this signed-in screen.
                Intent goback = new Intent(getApplicationContext(), Login.class);
                startActivity(goback);
                finish();
            }
        });

    }
}
