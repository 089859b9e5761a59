/*
 * An immutable record for one beneficiary: the service it belongs to, its CURP, and its name split
 * into a given name and two surnames. The fields are set only in the constructor, and servicio has
 * no getter.
 */
package com.example.censodeconectividad.Modelos;

public class Padron {
    private String servicio;
    private String curp;
    private String nombre;
    private String apellidoP;
    private String apellidoM;

    public Padron(String servicio, String curp, String nombre, String apellidoP, String apellidoM) {
        this.servicio = servicio;
        this.curp = curp;
        this.nombre = nombre;
        this.apellidoP = apellidoP;
        this.apellidoM = apellidoM;
    }

    public String getCurp() {
        return curp;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellidoP() {
        return apellidoP;
    }

    public String getApellidoM() {
        return apellidoM;
    }
}
