/*
 * Shows the beneficiaries of one service, read from the local SQLite table Beneficiarios, as a
 * one-column card list with a total count and a name search box. onCreate sets up the toolbar,
 * progress bar, search box and list, then calls listPadron. listPadron fills itemsPadron from a
 * query keyed by the "servicio" intent extra and attaches a new PadronAdapter to it. Each edit of
 * the search box calls filtrar, which picks the matching entries out of itemsPadron and hands that
 * subset to the adapter's own filtrar, leaving itemsPadron itself untouched.
 */
package com.example.censodeconectividad;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.Adaptadores.PadronAdapter;
import com.example.censodeconectividad.Modelos.Padron;
import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class BeneficiariesList extends AppCompatActivity {

    private SQLiteDataBaseHelper admin;
    /**
     * Holds every row loaded for the service; filtrar only reads it, so clearing the search box
     * filters against the full set again.
     */
    private List<Padron> itemsPadron;
    private RecyclerView listaPadron;
    /**
     * Stays null when the query returns no rows, which is why filtrar checks it before use.
     */
    private PadronAdapter adapter;
    private EditText editText;
    private ProgressBar progressBar;
    private TextView total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        setContentView(R.layout.activity_beneficiaries_list);
        admin = new SQLiteDataBaseHelper(BeneficiariesList.this);

        // Show toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Padrón de Beneficiarios");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow);

        // progress bar
        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#921531"), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.GONE);

        // Searching records
        editText = findViewById(R.id.etBuscador);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, deletions included; an empty string matches every name
                // because contains("") is always true.
                filtrar(editable.toString());
            }
        });

        // show total
        total = findViewById(R.id.total);

        // create cards view
        listaPadron = findViewById(R.id.padron_list);
        listaPadron.setHasFixedSize(true);
        listaPadron.setLayoutManager(new GridLayoutManager(this, 1));
        // Kept hidden until listPadron decides whether there are rows to show or the empty message
        // instead.
        listaPadron.setVisibility(View.INVISIBLE);

        // Must exist before listPadron runs, since that method clears and fills it.
        itemsPadron = new ArrayList<>();
        listPadron();
    }

    // Extract beneficiary information from database
    public void listPadron() {

        // Extracting data from database
        String Servicio = getIntent().getStringExtra("servicio");
        SQLiteDatabase db = admin.getReadableDatabase();
        String selectQuery = "SELECT servicio_beneficiario, curp_beneficiario, nombre_beneficiario, apellidopaterno_beneficiario, apellidomaterno_beneficiario " +
                "FROM Beneficiarios " +
                "WHERE servicio_beneficiario = ?;";
        // A missing "servicio" extra becomes the text "null" through String.valueOf, so the query
        // then matches only rows whose servicio_beneficiario is literally that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(Servicio)});

        // Message shown when there are no records
        LinearLayout Container = findViewById(R.id.Container);
        // The empty-state layout is inflated into Container on each call and starts hidden; only
        // the no-rows branch shows it.
        LayoutInflater.from(this).inflate(R.layout.style_mensaje, Container, true);
        Container.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            progressBar.setVisibility(View.GONE);

            itemsPadron.clear();
            int cont = 0;
            // Reads one row per pass and advances with moveToNext, so cont ends equal to the row
            // count; with 3 rows the header reads "Total de Beneficiarios: 3".
            for(int i = 0; i < cursor.getCount(); i++) {
                itemsPadron.add(new Padron(
                        cursor.getString(cursor.getColumnIndex("servicio_beneficiario")),
                        cursor.getString(cursor.getColumnIndex("curp_beneficiario")),
                        cursor.getString(cursor.getColumnIndex("nombre_beneficiario")),
                        cursor.getString(cursor.getColumnIndex("apellidopaterno_beneficiario")),
                        cursor.getString(cursor.getColumnIndex("apellidomaterno_beneficiario"))));

                cont++;
                cursor.moveToNext();
            }
            total.setText(Html.fromHtml("<b>Total de Beneficiarios: </b>" + cont));
            adapter = new PadronAdapter(this, itemsPadron);
            listaPadron.setAdapter(adapter);

            if (itemsPadron.isEmpty()) {
                listaPadron.setVisibility(View.GONE);
                Container.setVisibility(View.VISIBLE);
            } else {
                listaPadron.setVisibility(View.VISIBLE);
                Container.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            listaPadron.setVisibility(View.GONE);
            Container.setVisibility(View.VISIBLE);
        }
        // Both are closed after the rows have been turned into Padron objects, so the list no
        // longer depends on the cursor.
        cursor.close();
        db.close();
    }

    public void filtrar(String texto) {
        ArrayList<Padron> filtrarLista = new ArrayList<>();

        for (Padron padron : itemsPadron) {
            // Case-insensitive substring match on getNombre only, not on the surnames or CURP;
            // typing "ANA" matches a name such as "Juana".
            if (padron.getNombre().toLowerCase().contains(texto.toLowerCase())) {
                filtrarLista.add(padron);
            }
        }

        // No adapter exists when the query returned no rows
        if (adapter != null) {
            adapter.filtrar(filtrarLista);
        }
    }
}
