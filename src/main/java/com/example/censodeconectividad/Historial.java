/*
 * Lists the photo names stored in the Asistencias table for one CURP, taken from the "curp" intent
 * extra, sorted by name in descending order, or shows a message when there are none. onCreate
 * locks the screen to portrait, sets up the toolbar and list, and calls loadAssistance. The sync
 * menu action calls loadAssistance again. Each call clears the shared photos list, refills it from
 * the query, switches between the list and the empty message, and attaches a new
 * AssistanceAdapter.
 */
package com.example.censodeconectividad;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.Adaptadores.AssistanceAdapter;
import com.example.censodeconectividad.Modelos.Photos;
import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import java.util.ArrayList;
import java.util.List;

public class Historial extends AppCompatActivity {

    private SQLiteDataBaseHelper admin;
    private RecyclerView listView;
    private AssistanceAdapter adapter;
    /**
     * Shared across reloads; cleared at the start of each loadAssistance so repeated syncs do not
     * duplicate entries.
     */
    private List<Photos> photos;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize activity
        setContentView(R.layout.activity_historial);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        admin = new SQLiteDataBaseHelper(Historial.this);

        // Show toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Historial de pendientes");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow);

        // show message
        empty = findViewById(R.id.empty);

        // Show historical list
        listView = findViewById(R.id.listView);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this));
        photos = new ArrayList<>();
        loadAssistance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_update, menu);
        Toolbar bar = findViewById(R.id.toolbar);
        return super.onCreateOptionsMenu(bar.getMenu());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The reload runs synchronously on the UI thread, so the list is already rebuilt by the
        // time the toast appears.
        if (id == R.id.action_sync) {
            loadAssistance();
            Toast.makeText(this, "Actualizando historial...", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Load data from database
    private void loadAssistance() {

        // Extracting data from database
        String CURP = getIntent().getStringExtra("curp");
        photos.clear();
        SQLiteDatabase db = admin.getReadableDatabase();
        String selectQuery = "SELECT nombre_foto " +
                             "FROM Asistencias " +
                             "WHERE curp = ? " +
                             "ORDER BY nombre_foto DESC;";
        // A missing "curp" extra is sent as the text "null" through String.valueOf, matching only
        // rows that store that literal value.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(CURP)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                listView.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                // The do-while reads the first row before advancing; moveToNext returns false
                // after the last row, which ends the loop.
                do {
                    Photos item = new Photos(
                            cursor.getString(cursor.getColumnIndex("nombre_foto"))
                    );

                    photos.add(item);
                } while (cursor.moveToNext());
            } else {
                listView.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
            }
        } else {
            listView.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }

        // The adapter is rebuilt on every call, even when photos is empty, so a reload that finds
        // no rows also removes the previously shown items.
        adapter = new AssistanceAdapter(this, photos);
        listView.setAdapter(adapter);
        cursor.close();
        db.close();
    }
}
