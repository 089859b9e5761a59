/*
 * Supplies the SQLite column names as string constants, one nested interface per table, which
 * SQLiteDataBaseHelper uses both in its CREATE TABLE statements and as ContentValues keys.
 * Renaming a value changes the schema of newly created databases, while older database files keep
 * the old names. The nested interfaces are package-private, so only classes in this package can
 * reach them. The constructor takes a Main but neither stores nor uses it.
 */
package com.example.censodeconectividad.SQLiteDataBase;

import com.example.censodeconectividad.Main;

public class ContractFiguras {
    public ContractFiguras(Main main) {}

    interface ColumnasUsuarios{
        String CURP = "curp";
        String CONTRASENA = "contrasena";
    }
    interface ColumnasFiguras {
        String CURP = "curp";
        String NOMBRE = "nombre";
        String APELLIDO_PATERNO = "apellido_paterno";
        String APELLIDO_MATERNO = "apellido_materno";
        String ID_FIGURA = "id_figura";
        String NOMBRE_FIGURA = "nombre_figura";
        String ID_ESTADO = "id_estado";
        String NOMBRE_ESTADO = "nombre_estado";
        String SOSTENIMIENTO = "sostenimiento";
        String ID_ZONA = "id_zona";
        String NOMBRE_ZONA = "nombre_zona";
        String ID_MODULO = "id_modulo";
        String NOMBRE_MODULO = "nombre_modulo";
        String SERVICIO = "servicio";
        String ID_MUNICIPIO = "id_municipio";
        String NOMBRE_MUNICIPIO = "nombre_municipio";
        String ID_LOCALIDAD = "id_localidad";
        String NOMBRE_LOCALIDAD = "nombre_localidad";
    }
    interface ColumnasBeneficiarios{
        /**
         * These values carry a _beneficiario suffix, unlike the plain curp and nombre columns of
         * the other tables.
         */
        String SERVICIO = "servicio_beneficiario";
        String CURP = "curp_beneficiario";
        String NOMBRE = "nombre_beneficiario";
        String APELLIDO_PATERNO = "apellidopaterno_beneficiario";
        String APELLIDO_MATERNO = "apellidomaterno_beneficiario";
    }
    interface ColumnasAsistencias{
        String CURP = "curp";
        /**
         * The helper deletes attendance rows with a hard-coded nombre_foto=? clause, so this value
         * and that string must stay equal or deletion fails with an unknown column.
         */
        String NOMBRE_FOTO = "nombre_foto";
        String LATITUD = "latitud";
        String LONGITUD = "longitud";
        String CARGA = "carga";
    }
    interface ColumnasPerfil{
        String CURP = "curp";
        String NOMBRE = "nombre";
        String CONTRASENA = "contrasena";
    }
    interface ColumnasContacto{
        String NUMERO = "numero";

    }
}
