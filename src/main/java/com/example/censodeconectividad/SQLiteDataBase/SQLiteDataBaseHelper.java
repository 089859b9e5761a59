/*
 * Creates and opens the local SQLite database with six tables whose column names come from
 * ContractFiguras, and offers insert, delete and login-check methods over them. Each add or delete
 * method opens the writable database, runs one statement and closes it again, so callers need no
 * open or close step of their own. Passwords for Usuarios and Perfil are stored as salted PBKDF2
 * hashes made by hashPassword. checkUser compares a typed password against the stored value
 * through matchesPassword. A version change drops every table and rebuilds it empty.
 */
package com.example.censodeconectividad.SQLiteDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SQLiteDataBaseHelper extends SQLiteOpenHelper {
    /**
     * Table names shared by the CREATE, DROP, insert and delete statements below.
     */
    interface Tablas{
        String FIGURAS = "Figuras";
        String USUARIOS = "Usuarios";
        String BENEFICIARIOS = "Beneficiarios";
        String ASISTENCIAS = "Asistencias";
        String PERFIL = "Perfil";
        String CONTACTO = "Contacto";

    }
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding an older file,
     * which here discards all stored data.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CensoConectividad";
    public SQLiteDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        if (!db.isReadOnly()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                db.setForeignKeyConstraintsEnabled(true);
            }
            else {
                db.execSQL("PRAGMA foreign_keys = ON");
            }
        }
    }
    /**
     * Runs when the database file does not exist yet, and again from onUpgrade. Every column is
     * TEXT, including ids and coordinates.
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        // curp is the key, so addUser with a curp already present makes the insert fail and return
        // false.
        String CREATE_TABLE_USUARIOS = "CREATE TABLE " + Tablas.USUARIOS + "(" + ContractFiguras.ColumnasUsuarios.CURP + " TEXT PRIMARY KEY," +
                ContractFiguras.ColumnasUsuarios.CONTRASENA + " TEXT );";
        db.execSQL(CREATE_TABLE_USUARIOS);
        // One row per curp; a second addInfo for the same curp fails rather than replacing the
        // row.
        String CREATE_TABLE_FIGURAS= "CREATE TABLE " + Tablas.FIGURAS + "(" + ContractFiguras.ColumnasFiguras.CURP + " TEXT PRIMARY KEY, " +
                ContractFiguras.ColumnasFiguras.NOMBRE + " TEXT, "+
                ContractFiguras.ColumnasFiguras.APELLIDO_PATERNO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.APELLIDO_MATERNO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_FIGURA + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_FIGURA + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_ESTADO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_ESTADO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.SOSTENIMIENTO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_ZONA + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_ZONA + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_MODULO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_MODULO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.SERVICIO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_MUNICIPIO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_MUNICIPIO + " TEXT, "+
                ContractFiguras.ColumnasFiguras.ID_LOCALIDAD + " TEXT, "+
                ContractFiguras.ColumnasFiguras.NOMBRE_LOCALIDAD + " TEXT );";
        db.execSQL(CREATE_TABLE_FIGURAS);
        // The key is the second column, curp_beneficiario, not servicio.
        String CREATE_TABLE_BENEFICIARIOS = "CREATE TABLE " + Tablas.BENEFICIARIOS + "(" + ContractFiguras.ColumnasBeneficiarios.SERVICIO + " TEXT, " +
                ContractFiguras.ColumnasBeneficiarios.CURP + " TEXT PRIMARY KEY, "+
                ContractFiguras.ColumnasBeneficiarios.NOMBRE + " TEXT, "+
                ContractFiguras.ColumnasBeneficiarios.APELLIDO_PATERNO + " TEXT, "+
                ContractFiguras.ColumnasBeneficiarios.APELLIDO_MATERNO + " TEXT );";
        db.execSQL(CREATE_TABLE_BENEFICIARIOS);
        // No primary key, so the same photo name can be stored more than once, and
        // deleteAssistance then removes every copy.
        String CREATE_TABLE_ASISTENCIAS = "CREATE TABLE " + Tablas.ASISTENCIAS + "(" + ContractFiguras.ColumnasAsistencias.CURP +" TEXT, "+
                ContractFiguras.ColumnasAsistencias.NOMBRE_FOTO + " TEXT, "+
                ContractFiguras.ColumnasAsistencias.LATITUD + " TEXT, "+
                ContractFiguras.ColumnasAsistencias.LONGITUD + " TEXT, "+
                ContractFiguras.ColumnasAsistencias.CARGA + " TEXT );";
        db.execSQL(CREATE_TABLE_ASISTENCIAS);
        String CREATE_TABLE_PERFIL= "CREATE TABLE " + Tablas.PERFIL + "(" + ContractFiguras.ColumnasPerfil.CURP + " TEXT PRIMARY KEY," +
                ContractFiguras.ColumnasPerfil.NOMBRE + " TEXT, "+
                ContractFiguras.ColumnasPerfil.CONTRASENA + " TEXT );";
        db.execSQL(CREATE_TABLE_PERFIL);
        // A single column with no key, so duplicate numbers are allowed.
        String CREATE_TABLE_CONTACTO= "CREATE TABLE " + Tablas.CONTACTO + "(" + ContractFiguras.ColumnasContacto.NUMERO + " TEXT ) ";
        db.execSQL(CREATE_TABLE_CONTACTO);
    }
    /**
     * Drops all six tables and recreates them empty whatever the old and new versions are, so
     * every stored row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.USUARIOS);
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.FIGURAS);
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.BENEFICIARIOS);
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.ASISTENCIAS);
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.PERFIL);
        db.execSQL("DROP TABLE IF EXISTS " + Tablas.CONTACTO);
        onCreate(db);
    }

    /**
     * Looks up the stored password for the given curp. It returns true only when a row exists and
     * matchesPassword accepts the typed password, so an unknown curp gives false. The curp is
     * bound as a query argument rather than concatenated into the SQL.
     */
    public boolean checkUser(String UserName, String UserPassword){
        String[] columns = {ContractFiguras.ColumnasUsuarios.CONTRASENA};
        SQLiteDatabase db = getReadableDatabase();
        String selection = ContractFiguras.ColumnasUsuarios.CURP + " = ?";
        String[] selectionArgs = {UserName};
        Cursor cursor = db.query(Tablas.USUARIOS,columns,selection,selectionArgs,null,null,null);
        // && short-circuits, so getString is never called on an empty cursor.
        boolean match = cursor.moveToFirst() && matchesPassword(cursor.getString(0), UserPassword);
        cursor.close();
        // Closing the helper also closes the database from getReadableDatabase above; the next
        // call reopens it.
        this.close();
        return  match;
    }

    // Passwords are stored as "salt:hash", both in Base64, from PBKDF2 with a random salt.
    public static String hashPassword(String password) {
        // Each call draws 16 fresh random bytes, so hashing the same password twice yields
        // different strings; matchesPassword later reads this salt back from the stored value.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return hashPassword(password, salt);
    }

    /**
     * Derives a 256-bit key with 10000 PBKDF2-HMAC-SHA1 iterations. A 16-byte salt encodes to 24
     * Base64 characters and the 32-byte hash to 44, so the stored text is 24 + 1 + 44 = 69
     * characters.
     */
    private static String hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // An unsupported algorithm becomes an unchecked exception, so callers need not declare
            // GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Recomputes the hash with the salt found before the first colon, then compares the whole
     * salt:hash string, so both parts must match. stored must not be null, since indexOf is called
     * on it directly.
     */
    private static boolean matchesPassword(String stored, String password) {
        int separator = stored.indexOf(':');
        if (separator < 0) {
            // A row stored before passwords were hashed holds the password as typed; the next sync rewrites it.
            return stored.equals(password);
        }
        // Invalid Base64 in the salt part makes decode throw IllegalArgumentException, which is
        // treated as no match.
        try {
            return hashPassword(password, Base64.decode(stored.substring(0, separator), Base64.NO_WRAP)).equals(stored);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    /**
     * Stores the curp with a freshly salted hash. It returns false when insert reports -1, as it
     * does for a curp already present.
     */
    public boolean addUser(String UserName, String UserPassword){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ContractFiguras.ColumnasUsuarios.CURP,UserName);
        values.put(ContractFiguras.ColumnasUsuarios.CONTRASENA,hashPassword(UserPassword));
        long id = db.insert(Tablas.USUARIOS,null,values);
        // This closes the helper's shared connection, so every call reopens the database.
        db.close();
        return id != -1;
    }
    /**
     * Same pattern as addUser, but for the Perfil table, which is also keyed on curp; the password
     * is hashed with its own random salt.
     */
    public boolean addPerfil(String CURP, String NOMBRE, String CONTRASENA){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(ContractFiguras.ColumnasPerfil.CURP,CURP);
        valores.put(ContractFiguras.ColumnasPerfil.NOMBRE,NOMBRE);
        valores.put(ContractFiguras.ColumnasPerfil.CONTRASENA,hashPassword(CONTRASENA));
        long id = db.insert(Tablas.PERFIL,null,valores);
        db.close();
        return id != -1;
    }
    /**
     * Inserts one Figuras row, each argument going to the column of the same name. All eighteen
     * parameters are Strings, so swapped arguments still compile and land in the wrong columns. A
     * null argument is stored as SQL NULL.
     */
    public boolean addInfo(String CURP, String NOMBRE, String APELLIDO_PATERNO, String APELLIDO_MATERNO,
                           String ID_FIGURA, String NOMBRE_FIGURA, String ID_ESTADO, String NOMBRE_ESTADO,
                           String SOSTENIMIENTO, String ID_ZONA, String NOMBRE_ZONA, String ID_MODULO,
                           String NOMBRE_MODULO, String SERVICIO, String ID_MUNICIPIO, String NOMBRE_MUNICIPIO,
                           String ID_LOCALIDAD, String NOMBRE_LOCALIDAD){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(ContractFiguras.ColumnasFiguras.CURP, CURP);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE, NOMBRE);
        valores.put(ContractFiguras.ColumnasFiguras.APELLIDO_PATERNO, APELLIDO_PATERNO);
        valores.put(ContractFiguras.ColumnasFiguras.APELLIDO_MATERNO, APELLIDO_MATERNO);
        valores.put(ContractFiguras.ColumnasFiguras.ID_FIGURA, ID_FIGURA);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_FIGURA,NOMBRE_FIGURA);
        valores.put(ContractFiguras.ColumnasFiguras.ID_ESTADO, ID_ESTADO);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_ESTADO,NOMBRE_ESTADO);
        valores.put(ContractFiguras.ColumnasFiguras.SOSTENIMIENTO, SOSTENIMIENTO);
        valores.put(ContractFiguras.ColumnasFiguras.ID_ZONA, ID_ZONA);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_ZONA,NOMBRE_ZONA);
        valores.put(ContractFiguras.ColumnasFiguras.ID_MODULO, ID_MODULO);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_MODULO,NOMBRE_MODULO);
        valores.put(ContractFiguras.ColumnasFiguras.SERVICIO, SERVICIO);
        valores.put(ContractFiguras.ColumnasFiguras.ID_MUNICIPIO, ID_MUNICIPIO);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_MUNICIPIO,NOMBRE_MUNICIPIO);
        valores.put(ContractFiguras.ColumnasFiguras.ID_LOCALIDAD, ID_LOCALIDAD);
        valores.put(ContractFiguras.ColumnasFiguras.NOMBRE_LOCALIDAD,NOMBRE_LOCALIDAD);
        long id = db.insert(Tablas.FIGURAS, null, valores);
        db.close();
        return id != -1;
    }
    /**
     * servicio comes first here, matching the table's column order. A repeated beneficiary curp
     * makes the insert fail and return false.
     */
    public boolean addBeneficiary(String SERVICIO, String CURP, String NOMBRE, String APELLIDO_PATERNO, String APELLIDO_MATERNO){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put(ContractFiguras.ColumnasBeneficiarios.SERVICIO,SERVICIO);
        valores.put(ContractFiguras.ColumnasBeneficiarios.CURP,CURP);
        valores.put(ContractFiguras.ColumnasBeneficiarios.NOMBRE,NOMBRE);
        valores.put(ContractFiguras.ColumnasBeneficiarios.APELLIDO_PATERNO, APELLIDO_PATERNO);
        valores.put(ContractFiguras.ColumnasBeneficiarios.APELLIDO_MATERNO, APELLIDO_MATERNO);
        long id = db.insert(Tablas.BENEFICIARIOS,null,valores);
        db.close();
        return id != -1;
    }
    /**
     * The result is always true, because the row id from insert is not read, so callers cannot
     * tell a failed insert from a stored one.
     */
    public boolean addAssistance(String CURP, String NOMBRE_FOTO, String LATITUD, String LONGITUD, String CARGA){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valores =  new ContentValues();
        valores.put(ContractFiguras.ColumnasAsistencias.CURP, CURP);
        valores.put(ContractFiguras.ColumnasAsistencias.NOMBRE_FOTO, NOMBRE_FOTO);
        valores.put(ContractFiguras.ColumnasAsistencias.LATITUD, LATITUD);
        valores.put(ContractFiguras.ColumnasAsistencias.LONGITUD, LONGITUD);
        valores.put(ContractFiguras.ColumnasAsistencias.CARGA, CARGA);
        db.insert(Tablas.ASISTENCIAS,null, valores);
        db.close();
        return true;
    }
    /**
     * Deletes every attendance row whose photo name equals the argument and returns true whether
     * zero, one or several rows matched. With a String argument, String.valueOf picks its Object
     * overload, so null becomes the text "null" and matches only rows holding that literal name.
     */
    public boolean deleteAssistance(String nombre_foto){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(Tablas.ASISTENCIAS,"nombre_foto=?",new String[]{String.valueOf(nombre_foto)});
        db.close();
        return true;
    }


}
