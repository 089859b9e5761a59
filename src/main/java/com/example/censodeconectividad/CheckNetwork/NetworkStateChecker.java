/*
 * Reacts to a broadcast by checking for an active WiFi or mobile network and then, on a background
 * thread, pings a host and syncs the local SQLite database with the server if the ping succeeds.
 * Pending rows of Asistencias are posted, each with a compressed Base64 photo, and are deleted
 * locally once the server accepts them or reports a record with the same date. Then each CURP in
 * Usuarios is posted to fetch fresh data, whose reply rewrites Usuarios, Perfil and Figuras and,
 * when a servicio is given, replaces that service's Beneficiarios. Every HTTP call is only queued
 * on the Volley queue, so the database writes happen later, in the response listeners. The context
 * and database helper are set by onReceive and read by all the other methods.
 */
package com.example.censodeconectividad.CheckNetwork;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.censodeconectividad.Assistance;
import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;
import com.example.censodeconectividad.Volley.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateChecker extends BroadcastReceiver {
    /**
     * Assigned on each onReceive and shared by all the sync methods; they hold nothing until a
     * broadcast has arrived.
     */
    private Context context;
    private SQLiteOpenHelper admin;
    /**
     * Endpoints for refreshing one user's data by CURP and for downloading the beneficiary list of
     * a service.
     */
    private String UPDATE_DATA = "https://api.example/AppCensoConectividad/updateData.php";
    private String GET_BENEFICIARIES = "https://api.example/AppCensoConectividad/getBeneficiaries.php";

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        admin = new SQLiteDataBaseHelper(context);

        // Get connectivity manager
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get active network
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // Check if an active network exists
        if(activeNetwork != null) {
            // Check for WiFi or Data connection
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Ping google to realize if it's connected. The ping and what follows run on their
                // own thread, so onReceive returns at once and the main thread never waits for ping.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both calls only read the database and queue requests, so the upload
                        // replies and user refresh replies can come back in any order.
                        if (isOnline()) {
                            Log.d("Status", "Online");
                            uploadPendingAssistances();
                            updateUsers();
                        } else {
                            Log.d("Status", "Offline");
                        }
                    }
                }).start();
            }
        }
    }

    // Function to obtain information from SQL Lite Database
    public void uploadPendingAssistances() {
        SQLiteDatabase db = admin.getReadableDatabase();
        // nombre_foto is both the photo's file name under Assistance.CAPTURAS and the key
        // deleteAssistance uses to remove the row.
        Cursor c = db.rawQuery("SELECT nombre_foto, latitud, longitud, carga FROM Asistencias ORDER BY nombre_foto ASC;", null);

        // With no pending rows, nothing is sent and only a count of 0 is logged.
        if(c.getCount() > 0) {
            Log.d("TAG", "Pendientes: " + c.getCount());
            c.moveToFirst();

            while (!c.isAfterLast()) {
                File foto = new File(Assistance.CAPTURAS + c.getString(c.getColumnIndex("nombre_foto")));
                // A file that is empty, corrupt or partly written decodes to null and is sent like
                // a missing one.
                Bitmap bitmap = foto.exists() ? BitmapFactory.decodeFile(foto.getAbsolutePath()) : null;
                if (bitmap != null) {
                    Log.d("Foto existe", "si");

                    ByteArrayOutputStream array = new ByteArrayOutputStream();
                    // Quality 10 of 100 shrinks the JPEG heavily before Base64 encoding, which
                    // makes it about a third larger.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, array);
                    byte[] imagenByte = array.toByteArray();
                    String imagen = null;

                    // android.util.Base64 exists only from FROYO on, so the call is guarded; below
                    // that level imagen stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        imagen = Base64.encodeToString(imagenByte, Base64.DEFAULT);
                    }

                    // The loop does not wait for a reply; the row stays in Asistencias until the
                    // response listener deletes it.
                    uploadAssistance(
                            c.getString(c.getColumnIndex("nombre_foto")),
                            c.getString(c.getColumnIndex("latitud")),
                            c.getString(c.getColumnIndex("longitud")),
                            c.getString(c.getColumnIndex("carga")),
                            imagen
                    );
                } else {
                    Log.d("Foto existe", "no");

                    // When the file is gone or does not decode, the string "0" goes in place of the
                    // image, so the row's coordinates and carga are still sent and the row can be deleted.
                    String imagen = String.valueOf(0);
                    uploadAssistance(
                            c.getString(c.getColumnIndex("nombre_foto")),
                            c.getString(c.getColumnIndex("latitud")),
                            c.getString(c.getColumnIndex("longitud")),
                            c.getString(c.getColumnIndex("carga")),
                            imagen
                    );

                }
                c.moveToNext();
            }
        } else {
            Log.d("TAG", "Pendientes: " + c.getCount());
        }

        // The cursor can be closed as soon as the loop ends because each column was read into a
        // String before its request was queued.
        c.close();
    }

    /**
     * Posts one assistance as the form fields nombre, latitud, longitud, carga and imagen. A reply
     * with success true deletes the local row. A reply with success false and the duplicate-date
     * message also deletes it. Any other reply, a body that isn't valid JSON, or a network error
     * keeps the row for the next broadcast.
     */
    public void uploadAssistance(final String nombre, final String latitud, final String longitud, final String carga, final String imagen) {
        admin.getWritableDatabase();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/AppCensoConectividad/uploadAssistance.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean success = jsonResponse.getBoolean("success");

                            if (success) {
                                String message = jsonResponse.getString("message");
                                deleteAssistance(nombre);

                                Log.d("yay", message);
                            } else {
                                String message = jsonResponse.getString("message");
                                // Only this exact message text leads to deletion, since the server
                                // already holds that record and keeping the row would send it
                                // again on each later sync.
                                if(message.equals("Ya existe un registro con esa fecha.")) {
                                    Log.d("False", "Eliminar");
                                    deleteAssistance(nombre);
                                } else {
                                    Log.d("False.", message);
                                }
                            }
                        } catch (JSONException e) {
                            // A body that isn't JSON, or one that lacks success or message, ends
                            // up here, and the row is kept.
                            e.printStackTrace();
                            Log.d("Exception", "Error en la respuesta.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Exception", "Error al obtener respuesta.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("nombre", nombre);
                parametros.put("latitud", latitud);
                parametros.put("longitud", longitud);
                parametros.put("carga", carga);
                parametros.put("imagen", imagen);

                return parametros;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // The request goes out later on Volley's own threads; this call returns at once.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Queues one updateData request for each CURP in Usuarios, in ascending order; an empty table
     * sends nothing.
     */
    public void updateUsers() {
        SQLiteDatabase db = admin.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT curp FROM Usuarios ORDER BY curp ASC;", null);

        if(c.getCount() > 0) {
            Log.d("TAG", "Usuarios: " + c.getCount());
            c.moveToFirst();

            while (!c.isAfterLast()) {
                updateData(
                        c.getString(c.getColumnIndex("curp"))
                );
                c.moveToNext();
            }
        } else {
            Log.d("TAG", "Usuarios: " + c.getCount());
        }

        c.close();
    }

    /**
     * On success the reply drives four local updates in this order: beneficiaries, the Usuarios
     * password, the Perfil name and password, and the whole Figuras row. Each argument is read
     * with getString, which throws for a missing key. The updates already made before that point
     * are kept, and the later ones are skipped.
     */
    public void updateData(final String curp) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UPDATE_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");

                    if (success) {
                        // This only queues a second request; the Beneficiarios rows are written
                        // when that request answers.
                        verifyBeneficiaries(
                                curp,
                                jsonResponse.getString("servicio")
                        );

                        updateUser(
                                curp,
                                jsonResponse.getString("contrasena")
                        );

                        updatePerfil(
                                curp,
                                jsonResponse.getString("nombre"),
                                jsonResponse.getString("contrasena")
                        );

                        updateFigura(
                                curp,
                                jsonResponse.getString("nombre"),
                                jsonResponse.getString("apellidoPaterno"),
                                jsonResponse.getString("apellidoMaterno"),
                                jsonResponse.getString("idFigura"),
                                jsonResponse.getString("nombreFigura"),
                                jsonResponse.getString("idEstado"),
                                jsonResponse.getString("nombreEstado"),
                                jsonResponse.getString("sostenimiento"),
                                jsonResponse.getString("idZona"),
                                jsonResponse.getString("nombreZona"),
                                jsonResponse.getString("idModulo"),
                                jsonResponse.getString("nombreModulo"),
                                jsonResponse.getString("servicio"),
                                jsonResponse.getString("idMunicipio"),
                                jsonResponse.getString("nombreMunicipio"),
                                jsonResponse.getString("idLocalidad"),
                                jsonResponse.getString("nombreLocalidad")
                        );

                    } else {
                        String message = jsonResponse.getString("message");
                        Log.d("False", message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("Exception", "Error en la respuesta.");
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Exception", "Error al obtener la respuesta.");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("curp", curp);

                return parametros;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * A JSON null servicio comes through getString as the text "null". In that case no request is
     * made and the existing Beneficiarios rows stay as they are.
     */
    public void verifyBeneficiaries(final String curp, final String servicio) {
        final SQLiteDatabase db = admin.getWritableDatabase();

        if(!servicio.equals("null")) {
            Log.d("Servicio", "Curp: " + curp + " -> " + servicio);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, GET_BENEFICIARIES, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.getBoolean("success");
                        String[] curpBeneficiario = null, nombreBeneficiario = null, apellidopaternoBeneficiario = null, apellidomaternoBeneficiario = null;
                        int numBeneficiarios;

                        if (success) {
                            // Old rows for this service are removed as soon as success is true,
                            // before the list is read. If a beneficiary entry is then missing, the
                            // JSONException leaves the service with no rows until a later sync.
                            db.execSQL("DELETE FROM Beneficiarios WHERE servicio_beneficiario = ?", new Object[]{servicio});
                            Log.d("True", response);

                            // total arrives as a string, and the items are objects keyed by their
                            // index, e.g. total "2" reads the keys "0" and "1".
                            numBeneficiarios = Integer.parseInt(jsonResponse.getString("total"));
                            Log.d("TOTAL", String.valueOf(numBeneficiarios));

                            if (numBeneficiarios > 0) {
                                curpBeneficiario = new String[numBeneficiarios];
                                nombreBeneficiario = new String[numBeneficiarios];
                                apellidopaternoBeneficiario = new String[numBeneficiarios];
                                apellidomaternoBeneficiario = new String[numBeneficiarios];

                                for (int i = 0; i < numBeneficiarios; i++) {
                                    JSONObject beneficiario = jsonResponse.getJSONObject(Integer.toString(i));
                                    curpBeneficiario[i] = beneficiario.getString("curpBeneficiario");
                                    nombreBeneficiario[i] = beneficiario.getString("nombreBeneficiario");
                                    apellidopaternoBeneficiario[i] = beneficiario.getString("apellidopaternoBeneficiario");
                                    apellidomaternoBeneficiario[i] = beneficiario.getString("apellidomaternoBeneficiario");

                                }
                            }

                            // With a total of 0 nothing is inserted, so the service ends up with
                            // no Beneficiarios rows, because the delete above has already run.
                            if(numBeneficiarios > 0) {
                                updateBeneficiario(
                                        servicio,
                                        curpBeneficiario,
                                        nombreBeneficiario,
                                        apellidopaternoBeneficiario,
                                        apellidomaternoBeneficiario
                                );
                            }
                        } else {
                            Log.d("False", response);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("Exception", "Error en la respuesta.");
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Exception", "Error al obtener respuesta.");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> parametros = new HashMap<>();
                    parametros.put("servicio", servicio);

                    return parametros;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return super.getHeaders();
                }
            };

            VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
        }
    }

    // Function to delete an uploaded assistance from the local database
    public void deleteAssistance(final String nombre) {
        // Only the database row is removed; this method leaves the photo file under
        // Assistance.CAPTURAS alone.
        SQLiteDatabase db = admin.getWritableDatabase();
        db.execSQL("DELETE FROM Asistencias WHERE nombre_foto = ?", new Object[]{nombre});
        Log.d("DELETE", "ASSISTANCE DATA DELETED");
    }

    // Functions to update local database tables with the data obtained from the server
    public void updateUser(final String curp, final String contrasena) {
        SQLiteDatabase db = admin.getWritableDatabase();
        // The password from the server goes through hashPassword before it is stored, and
        // updatePerfil does the same, so both tables store its hashed form.
        db.execSQL("UPDATE Usuarios SET contrasena = ? WHERE curp = ?", new Object[]{SQLiteDataBaseHelper.hashPassword(contrasena), curp});
        Log.d("UPDATE", "USER DATA UPDATED");
    }

    public void updatePerfil(final String curp, final String nombre, final String contrasena) {
        SQLiteDatabase db = admin.getWritableDatabase();
        db.execSQL("UPDATE Perfil SET nombre = ?,  contrasena = ? WHERE curp = ?", new Object[]{nombre, SQLiteDataBaseHelper.hashPassword(contrasena), curp});
        Log.d("UPDATE", "PROFILE DATA UPDATED");
    }

    public void updateFigura(String curp, String nombre, String apellido_paterno, String apellido_materno, String id_figura, String nombre_figura, String id_estado, String nombre_estado, String sostenimiento, String id_zona, String nombre_zona, String id_modulo, String nombre_modulo, String servicio, String id_municipio, String nombre_municipio, String id_localidad, String nombre_localidad) {
        SQLiteDatabase db = admin.getWritableDatabase();
        // Overwrites every listed column of the row whose curp matches; if no such row exists,
        // UPDATE changes nothing and no row is added, the same as for Usuarios and Perfil.
        db.execSQL("UPDATE Figuras SET nombre = ?, apellido_paterno = ?, apellido_materno = ?, id_figura = ?, nombre_figura = ?, id_estado = ?, nombre_estado = ?, sostenimiento = ?, id_zona = ?, nombre_zona = ?, id_modulo = ?, nombre_modulo = ?, servicio = ?, id_municipio = ?, nombre_municipio = ?, id_localidad = ?, nombre_localidad = ? WHERE curp = ?",
                new Object[]{nombre, apellido_paterno, apellido_materno, id_figura, nombre_figura, id_estado, nombre_estado, sostenimiento, id_zona, nombre_zona, id_modulo, nombre_modulo, servicio, id_municipio, nombre_municipio, id_localidad, nombre_localidad, curp});
        Log.d("UPDATE", "FIGURE DATA UPDATED");
    }

    /**
     * The four arrays are read at the same index, up to the length of curp, so they must be at
     * least that long. Each index becomes one inserted row tagged with servicio.
     * SQLiteDatabase.insert returns -1 when a row fails, and the loop goes on to the next one.
     */
    private void updateBeneficiario(String servicio, String[] curp, String[] nombre, String[] apellidoPaterno, String[] apellidoMaterno) {
        SQLiteDatabase db = admin.getWritableDatabase();

        for(int i=0; i<curp.length; i++) {
            ContentValues nuevoRegistro = new ContentValues();

            nuevoRegistro.put("servicio_beneficiario", servicio);
            nuevoRegistro.put("curp_beneficiario", curp[i]);
            nuevoRegistro.put("nombre_beneficiario", nombre[i]);
            nuevoRegistro.put("apellidopaterno_beneficiario", apellidoPaterno[i]);
            nuevoRegistro.put("apellidomaterno_beneficiario", apellidoMaterno[i]);

            db.insert("Beneficiarios", null, nuevoRegistro);
        }

        Log.d("UPDATE", "BENEFICIARIES DATA UPDATED");
    }

    // Function to network ping
    public boolean isOnline() {
        try {
            // Exit status 0 means at least one echo reply came back. Any other status, or any
            // exception while starting or waiting, counts as offline. waitFor blocks the calling
            // thread until ping exits; destroy then closes the process's streams.
            Process ping = Runtime.getRuntime().exec("ping -c 1 www.google.es");
            int val = ping.waitFor();
            ping.destroy();

            return val == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
