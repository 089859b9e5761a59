/*
 * Holds one name string, set in the constructor and only read afterwards.
 */
package com.example.censodeconectividad.Modelos;

public class Photos {
    private String nombre;

    public Photos(String nombre){
        this.nombre = nombre;

    }

    public String getNombre() {
        return nombre;
    }
}
