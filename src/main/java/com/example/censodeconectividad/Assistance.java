/*
 * Records one attendance for the CURP passed in the starting intent. takePhoto asks the camera app
 * for a thumbnail, and onActivityResult keeps it in fields together with its capture time.
 * register then writes the thumbnail as a JPEG, stores a row with the last GPS fix and opens
 * Historial. register needs both a photo and a fix and refuses with a toast, writing nothing, when
 * either is missing. After a successful register the photo is cleared, so a second tap without a
 * new photo is refused again.
 */
package com.example.censodeconectividad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records an attendance: a photo from the camera app, saved where NetworkStateChecker looks for
 * it, and the last GPS fix, stored in Asistencias until the sync uploads them.
 */
public class Assistance extends AppCompatActivity {

    /**
     * onActivityResult matches this code to tell the camera's result apart from any other result.
     */
    private static final int REQUEST_FOTO = 1;
    /**
     * Only the file name goes into the database, so anything that reads the photo must rebuild the
     * path from this same folder.
     */
    public static final String CAPTURAS = "/storage/emulated/0/Pictures/Capturas/";
    private SQLiteDataBaseHelper admin;
    private ImageView ivFoto;
    /**
     * Set by onActivityResult and cleared after a successful register; while it is null, register
     * refuses.
     */
    private Bitmap foto;
    /**
     * The capture time feeds both the file name and the stored timestamp, so the two always agree.
     */
    private Date captura;
    private String curp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistance);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        admin = new SQLiteDataBaseHelper(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Registrar asistencia");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow);

        Intent assistance = getIntent();
        // This CURP names the photo, goes into the database row and is forwarded to Historial.
        curp = assistance.getStringExtra("curp");
        ((TextView) findViewById(R.id.tvNombre)).setText(assistance.getStringExtra("nombre"));
        ((TextView) findViewById(R.id.tvCurp)).setText(curp);
        ((TextView) findViewById(R.id.tvFigura)).setText(assistance.getStringExtra("figura"));
        ivFoto = findViewById(R.id.ivFoto);
    }

    public void takePhoto(View v) {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_FOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture does not return RESULT_OK, so any earlier photo stays in place.
        if (requestCode == REQUEST_FOTO && resultCode == RESULT_OK && data != null) {
            // No output URI is given to the camera, so the camera app returns only a small
            // thumbnail bitmap under the "data" extra.
            foto = (Bitmap) data.getExtras().get("data");
            // The time is taken when the result arrives, not when register runs later.
            captura = new Date();
            ivFoto.setImageBitmap(foto);
        }
    }

    public void register(View v) {
        if (foto == null) {
            Toast.makeText(this, "Falta la foto: tome una antes de registrar.", Toast.LENGTH_SHORT).show();
            return;
        }
        Location location = null;
        // Without the permission no location is read, and the code falls through to the same
        // missing-location toast.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // getLastKnownLocation returns the cached fix, which may be old, or null when the GPS
            // provider has none; no new fix is requested.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            Toast.makeText(this, "Falta la ubicación: active el GPS e intente de nuevo.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The CURP tells the server whose photo it is; the time puts the newest first in Historial.
        String nombreFoto = curp + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(captura) + ".jpg";
        File carpeta = new File(CAPTURAS);
        // The result of mkdirs is ignored; if the folder cannot be made, opening the stream fails
        // and the IOException branch handles it.
        carpeta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, nombreFoto))) {
            // try-with-resources closes the stream even when compress throws partway through.
            foto.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "No se pudo guardar la foto.", Toast.LENGTH_SHORT).show();
            // Returning here means no row is added for a file that was not written.
            return;
        }
        // The coordinates are stored as decimal text, and the time is stored as yyyy-MM-dd
        // HH:mm:ss from the same capture Date as the file name.
        admin.addAssistance(curp, nombreFoto, String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(captura));
        // Clearing foto and the preview means the next register needs a new photo.
        foto = null;
        ivFoto.setImageDrawable(null);
        Toast.makeText(this, "Asistencia registrada.", Toast.LENGTH_SHORT).show();
        // historial ignores its View argument; v is passed only to fit the signature.
        historial(v);
    }

    public void historial(View v) {
        // Historial gets the CURP so it lists only this person's rows.
        Intent historial = new Intent(this, Historial.class);
        historial.putExtra("curp", curp);
        startActivity(historial);
    }
}
