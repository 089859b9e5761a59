/*
 * Signs a user in with an 18-character CURP and a password. It checks the local SQLite copy first,
 * and if that has no match it downloads the person's data from a web endpoint. inputLogin
 * validates both fields and asks SQLiteDataBaseHelper.checkUser. On a match it reads the Figuras
 * row and starts Main with the profile as extras. Otherwise dialogInfo offers a download, which
 * must pass VerifyConnectivity before getData posts the credentials with Volley. A successful
 * reply opens Main with the same extras and then writes profile, beneficiaries, user and perfil
 * through the helper's add methods.
 */
package com.example.censodeconectividad;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.censodeconectividad.CheckNetwork.NetworkStateChecker;
import com.example.censodeconectividad.SQLiteDataBase.SQLiteDataBaseHelper;
import com.example.censodeconectividad.Volley.VolleySingleton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. Its callbacks share the input fields, the database helper and the last
 * back-press time as fields.
 */
public class Login extends AppCompatActivity {

    /**
     * Created anew in each getData call and dismissed by whichever Volley listener runs, success
     * or error.
     */
    private ProgressDialog progressDialog;
    private SQLiteDataBaseHelper admin;
    private TextInputLayout etUsername, etPassword;
    private TextView etCreate, etForget;
    /**
     * Starts at 0, so the first back press always falls outside the window.
     */
    private long timeClick; //Variable para validar el botón atrás.
    /**
     * Width in milliseconds of the double-press window used by onBackPressed.
     */
    private static final int INTERVALO = 2000;
    /**
     * POST endpoint that getData sends the username and password to; onResponse parses its JSON
     * reply.
     */
    private String GET_DATA = "https://censo.example/AppCensoConectividad/getData.php";

    /**
     * Action of the broadcast that broadcastReceiver is registered for in onCreate.
     */
    public static final String DATA_SAVED_BROADCAST = "com.conafe.datasaved";
    private BroadcastReceiver broadcastReceiver;
    /**
     * Registered in onCreate for connectivity changes and unregistered in onDestroy.
     */
    private NetworkStateChecker networkStateChecker = new NetworkStateChecker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Locking portrait means rotation does not recreate the activity in the middle of a login.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Base de datos
        admin = new SQLiteDataBaseHelper(this);
        //Permisos
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.SEND_SMS,
                Manifest.permission.CAMERA
        }, 123);
        //Variables
        etUsername = findViewById(R.id.etUsername); //curp
        etPassword = findViewById(R.id.etPassword); //contraseña
        etCreate = findViewById(R.id.etCreate); //Crear cuenta
        etForget = findViewById(R.id.etForget); //Olvidar contraseña

        // Creating an account and recovering a password both show the same "not enabled" dialog.
        etCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMessage();
            }
        });

        etForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogMessage();
            }
        });
        //Receiver
        registerReceiver(broadcastReceiver, new IntentFilter(DATA_SAVED_BROADCAST));
        //Creación de check networkstatechecker
        registerReceiver(networkStateChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so this receiver does not outlive the activity.
        unregisterReceiver(networkStateChecker);
        super.onDestroy();
    }

   @Override
    public void onBackPressed(){
        // Exits only if the previous press was less than INTERVALO ago. For example, a press at
        // 10000 ms followed by one at 11500 ms exits because 12000 > 11500, while a second press
        // at 12500 ms shows the toast again.
        if(timeClick + INTERVALO > System.currentTimeMillis()){
            super.onBackPressed();
            return;
        }else{
            Toast.makeText(this, "Vuelva a presionar para salir", Toast.LENGTH_LONG).show();
        }
        // Reached only when the window had passed, so each toast starts a new 2-second window.
        timeClick = System.currentTimeMillis();
    }

    //Funciones
    private boolean validateUsername() {
        // The trimmed length must be exactly 18 to pass, and both too short and too long fall to
        // the last branch. Passing clears any error shown earlier on the field.
        String val = etUsername.getEditText().getText().toString().trim();
        if(val.isEmpty()) {
            etUsername.setError("Este campo no puede estar vacío.");
            return false;
        } else if (val.length() == 18) {
            etUsername.setError(null);
            return true;
        } else {
            etUsername.setError("La curp debe constar de 18 caracteres.");
            return false;
        }
    }

    /**
     * Accepts any trimmed value of 4 or more characters. For example, "abc" gets the too-short
     * message and "abcd" passes.
     */
    private boolean validatePassword() {
        String val = etPassword.getEditText().getText().toString().trim();
        if(val.isEmpty()) {
            etPassword.setError("Este campo no puede estar vacío.");
            return false;
        } else if (val.length() < 4) {
            etPassword.setError("Contraseña demasiado corta.");
            return false;
        } else {
            etPassword.setError(null);
            return true;
        }
    }

    /**
     * Tries the local database first and falls back to the download offer in dialogInfo.
     */
    public void inputLogin(View v) {
        // The non-short-circuit | runs both validators, so both fields show their errors at once.
        // With || an empty username would hide the password error.
        if (!validateUsername() | !validatePassword()) {
            return;
        } else {
            //Obtener valores
            final String username = etUsername.getEditText().getText().toString().trim();
            final String password = etPassword.getEditText().getText().toString().trim();
            //Obtener información de la base de datos.
            boolean isExist = admin.checkUser(username, password);
            if(isExist) {
                //Extraer información
                SQLiteDatabase db = admin.getReadableDatabase();
                // The curp is bound as a ? argument rather than built into the SQL text.
                Cursor c = db.rawQuery("SELECT nombre, apellido_paterno, apellido_materno, id_figura, nombre_figura, id_estado, nombre_estado, sostenimiento, id_zona, nombre_zona, id_modulo, nombre_modulo, servicio, id_municipio, nombre_municipio, id_localidad, nombre_localidad " +
                                                                "FROM Figuras WHERE curp = ?;", new String[]{username});
                // A user known to checkUser but with no Figuras row gets the toast in the else
                // branch. If there are several rows, only the first is used.
                if(c.getCount()>0){
                    c.moveToFirst();
                    // Clearing the fields here is harmless because username and password were
                    // already copied into strings.
                    clear(); //limpiar_
                    Intent login = new Intent(Login.this, Main.class);
                    login.putExtra("curp", username);
                    login.putExtra("contrasena", password);
                    login.putExtra("nombre", c.getString(c.getColumnIndex("nombre")) + " " + c.getString(c.getColumnIndex("apellido_paterno")) + " " + c.getString(c.getColumnIndex("apellido_materno")));
                    login.putExtra("idfigura", c.getString(c.getColumnIndex("id_figura")));
                    login.putExtra("nombrefigura", c.getString(c.getColumnIndex("nombre_figura")));
                    // Id and name pairs are joined with " - ". For example, id_estado "7" and
                    // nombre_estado "Norte" give "7 - Norte". getData builds the same extras in
                    // the same format, so Main receives one shape from either path.
                    login.putExtra("estado", c.getString(c.getColumnIndex("id_estado")) + " - " + c.getString(c.getColumnIndex("nombre_estado")));
                    login.putExtra("sostenimiento", c.getString(c.getColumnIndex("sostenimiento")));
                    login.putExtra("zona", c.getString(c.getColumnIndex("id_zona")) + " - " + c.getString(c.getColumnIndex("nombre_zona")));
                    login.putExtra("modulo", c.getString(c.getColumnIndex("id_modulo")) + " - " + c.getString(c.getColumnIndex("nombre_modulo")));
                    login.putExtra("servicio", c.getString(c.getColumnIndex("servicio")));
                    login.putExtra("municipio", c.getString(c.getColumnIndex("id_municipio")) + " - " + c.getString(c.getColumnIndex("nombre_municipio")));
                    login.putExtra("localidad", c.getString(c.getColumnIndex("id_localidad")) + " - " + c.getString(c.getColumnIndex("nombre_localidad")));
                    startActivity(login);
                } else {
                    //Genera un error por alguna situación desconocida.
                    Toast.makeText(this, "Ocurrio un error al iniciar sesión.", Toast.LENGTH_SHORT).show();
                }
                //Cerrar base de datos
                c.close();
                // Cursor and database are closed on both branches of the row check.
                db.close();
            } else {
                // Credentials unknown locally lead to the download offer, not straight to an
                // error.
                dialogInfo();
            }
        }
    }

    /**
     * Sends the typed credentials to GET_DATA and, on success, opens Main and stores the returned
     * data locally. In this class it is called only from dialogInfo, after the connectivity check.
     */
    public void getData() {
        //Obtener valores
        final String username = etUsername.getEditText().getText().toString().trim();
        final String password = etPassword.getEditText().getText().toString().trim();
        //ProgressDialog
        progressDialog = new ProgressDialog(this, R.style.progressDialogTheme);
        progressDialog.setMessage(Html.fromHtml("<b>Autenticando...</b>"));
        // Touching outside the dialog does not close it, so it stays until a listener dismisses
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        //Peticiones Volley
        StringRequest stringRequest = new StringRequest(Request.Method.POST, GET_DATA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed first so the dialog closes even when parsing below throws.
                progressDialog.dismiss();
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean throws if "success" is missing, and the catch turns that into
                    // dialogError.
                    if(jsonResponse.getBoolean("success")) { //true
                        //Limpiar campos
                        clear();
                        //Obtener valores programa
                        String nombre = jsonResponse.getString("nombre");
                        String apellidoPaterno = jsonResponse.getString("apellidoPaterno");
                        String apellidoMaterno = jsonResponse.getString("apellidoMaterno");
                        String idFigura = jsonResponse.getString("idFigura");
                        String nombreFigura = jsonResponse.getString("nombreFigura");
                        String idEstado = jsonResponse.getString("idEstado");
                        String nombreEstado = jsonResponse.getString("nombreEstado");
                        String sostenimiento = jsonResponse.getString("sostenimiento");
                        String idZona = jsonResponse.getString("idZona");
                        String nombreZona = jsonResponse.getString("nombreZona");
                        String idModulo = jsonResponse.getString("idModulo");
                        String nombreModulo = jsonResponse.getString("nombreModulo");
                        String servicio = jsonResponse.getString("servicio");
                        String idMunicipio = jsonResponse.getString("idMunicipio");
                        String nombreMunicipio = jsonResponse.getString("nombreMunicipio");
                        String idLocalidad = jsonResponse.getString("idLocalidad");
                        String nombreLocalidad = jsonResponse.getString("nombreLocalidad");
                        //Conocer el total
                        int count = Integer.parseInt(jsonResponse.getString("total"));
                        String[] curpBeneficiario=null;
                        String[] nombreBeneficiario = null;
                        String[] apellidopaternoBeneficiario = null;
                        String[] apellidomaternoBeneficiario = null;
                        // With count 0 the four arrays stay null.
                        if (servicio != null && count > 0) { //Servicio hay valor de otro modo no hay
                            //Obtener datos
                            curpBeneficiario = new String[count];
                            nombreBeneficiario = new String[count];
                            apellidopaternoBeneficiario = new String[count];
                            apellidomaternoBeneficiario = new String[count];
                            for (int i = 0; i < count; i++) {
                                JSONObject beneficiario = jsonResponse.getJSONObject(Integer.toString(i));
                                curpBeneficiario[i] = beneficiario.getString("curpBeneficiario");
                                nombreBeneficiario[i] = beneficiario.getString("nombreBeneficiario");
                                apellidopaternoBeneficiario[i] = beneficiario.getString("apellidopaternoBeneficiario");
                                apellidomaternoBeneficiario[i] = beneficiario.getString("apellidomaternoBeneficiario");
                            }
                        }
                        //Enviar datos a main
                        Intent intent = new Intent(Login.this, Main.class);
                        intent.putExtra("curp", username);
                        intent.putExtra("contrasena", password);
                        intent.putExtra("nombre", nombre + " " + apellidoPaterno + " " + apellidoMaterno);
                        intent.putExtra("idfigura", idFigura);
                        intent.putExtra("nombrefigura", nombreFigura);
                        intent.putExtra("estado", idEstado + " - " + nombreEstado);
                        intent.putExtra("sostenimiento", sostenimiento);
                        intent.putExtra("zona", idZona + " - " + nombreZona);
                        intent.putExtra("modulo", idModulo + " - " + nombreModulo);
                        intent.putExtra("servicio", servicio);
                        intent.putExtra("municipio", idMunicipio + " - " + nombreMunicipio);
                        intent.putExtra("localidad", idLocalidad + " - " +  nombreLocalidad);
                        // startActivity only queues the launch, so the saves below still run in
                        // this callback.
                        startActivity(intent);
                        //Guardar información en la base de datos
                        addInfo(username, nombre, apellidoPaterno, apellidoMaterno, idFigura, nombreFigura, idEstado, nombreEstado, sostenimiento, idZona, nombreZona, idModulo,
                                nombreModulo, servicio, idMunicipio, nombreMunicipio, idLocalidad, nombreLocalidad);
                        // This guard keeps the null arrays from reaching addBeneficiary, which
                        // reads curpBeneficiario.length.
                        if(count>0) {
                            addBeneficiary(servicio, curpBeneficiario, nombreBeneficiario, apellidopaternoBeneficiario, apellidomaternoBeneficiario);
                        }
                        // The user and perfil rows are written with the typed password, not a
                        // value from the reply.
                        addUser(username, password);
                        addPerfil(username, nombre, password);
                    } else {
                        //Mensajes
                        dialogError();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key shows the same generic dialog as a network
                    // failure.
                    e.printStackTrace();
                    dialogError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //Descartar progress
                progressDialog.dismiss();
                // Every Volley failure, such as a timeout or an HTTP error status, ends in the
                // same dialog.
                dialogError();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the POST body.
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        // The request goes on the shared queue and the listeners run later on the main thread, so
        // this method returns before any reply arrives.
        VolleySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Empties both inputs after a successful sign-in on either path.
     */
    public void clear() {
        etUsername.getEditText().getText().clear();
        etPassword.getEditText().getText().clear();
    }

    /**
     * One catch-all dialog that lists the possible causes; its button only closes it.
     */
    public void dialogError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_error, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView message = view.findViewById(R.id.error);
        // Html.fromHtml turns the <br> tags into line breaks.
        message.setText(Html.fromHtml("Se produjo un error al obtener los datos de la figura. Esto puede estar ocurriendo por las siguientes situaciones: <br><br>" +
                "- No esta registrado en la aplicación. <br>" +
                "- Se produjo un fallo en la red. <br>" +
                "- Hay un error en alguno de sus credenciales."));
        Button btn = view.findViewById(R.id.btnError);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
              }
        });
    }

    /**
     * Shared by the create-account and forgot-password links.
     */
    public void dialogMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView message = view.findViewById(R.id.info);
        message.setText("No habilitado por el momento.");
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown when checkUser fails. Accept leads to getData, or to dialogConnectivity when there is
     * no network; Cancel just closes the dialog.
     */
    public void dialogInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_close, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        //Mensaje
        TextView message = view.findViewById(R.id.message);
        message.setText(Html.fromHtml("No hay datos de esta figura de forma local. <b>¿Desea descargar la información?</b> <br><b>Nota:</b> Esta acción requiere wifi o red de datos."));
        //Cancelar
        Button btnCancelar = view.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //Aceptar
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed in both branches before the progress dialog or the next
                // dialog opens, so two dialogs never stack here.
                if (VerifyConnectivity()) {
                    dialog.dismiss();
                    getData();
                } else {
                    dialog.dismiss();
                    dialogConnectivity();
                }
            }
        });
    }

    /**
     * Reuses the dialog_info layout with a message that a network is required.
     */
    public void dialogConnectivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        TextView message = view.findViewById(R.id.info);
        message.setText("Esta acción requiere una conexión wifi o red de datos.");
        Button btnAceptar = view.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //Redirect to
    public void addInfo(String curp, String nombre, String apellidoPaterno, String apellidoMaterno, String idFigura, String nombreFigura, String idEstado, String nombreEstado,
                        String sostenimiento, String idZona, String nombreZona, String idModulo, String nombreModulo, String servicio, String idMunicipio, String nombreMunicipio,
                        String idLocalidad, String nombreLocalidad) {
        // Passes every argument to the helper in the same order.
        admin.addInfo(curp, nombre, apellidoPaterno, apellidoMaterno, idFigura, nombreFigura, idEstado, nombreEstado, sostenimiento, idZona, nombreZona, idModulo, nombreModulo, servicio,
                      idMunicipio, nombreMunicipio, idLocalidad, nombreLocalidad);
    }

    /**
     * All four arrays must be at least as long as curpBeneficiario, which sets the loop bound.
     * Each index becomes one helper call tagged with servicio.
     */
    public void addBeneficiary(String servicio, String[] curpBeneficiario, String[] nombreBeneficiario, String[] apellidopaternoBeneficiario, String[] apellidomaternoBeneficiario) {
        for (int i = 0; i < curpBeneficiario.length; i++) {
            admin.addBeneficiary(servicio, curpBeneficiario[i], nombreBeneficiario[i], apellidopaternoBeneficiario[i], apellidomaternoBeneficiario[i]);
        }
    }

    /**
     * Passes the CURP and password to the helper unchanged.
     */
    public void addUser(String curp, String contrasena) {
        admin.addUser(curp, contrasena);
    }

    /**
     * Passes the CURP, display name and password to the helper unchanged.
     */
    public void addPerfil(String curp, String nombre, String contrasena) {
        admin.addPerfil(curp, nombre, contrasena);
    }

    //Verificar si hay conexion a internet
    private boolean VerifyConnectivity() {
        // Counts only mobile or wifi networks that are connected or connecting.
        boolean Conexion = false, movil, wifi;
        boolean resultado= false;
        try {
            ConnectivityManager cnn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active. getType then throws,
            // and the return in finally discards that exception, so the method returns false.
            NetworkInfo networkInfo = cnn.getActiveNetworkInfo();
            movil = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            wifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            Conexion = networkInfo.isConnectedOrConnecting();
            // A connected network of any other type, such as ethernet, still yields false because
            // neither type check matches.
            if ((movil || wifi) && Conexion) {
                resultado= true;
            }
            else {
                resultado= false;
            }
        } finally {
            //Sin red activa (u otro error) se devuelve el valor actual, false por defecto
            return resultado;
        }
    }
}
