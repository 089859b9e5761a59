/*
 * Shows a list of Padron records in a RecyclerView, one row per record with its CURP and full name
 * under bold labels rendered by Html.fromHtml. The adapter keeps a reference to whatever list it
 * was last given, and filtrar swaps that list and makes every row rebind. A null list counts as
 * zero rows, so the adapter can be attached before any data exists.
 */
package com.example.censodeconectividad.Adaptadores;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.Modelos.Padron;
import com.example.censodeconectividad.R;

import java.util.ArrayList;
import java.util.List;

public class PadronAdapter extends RecyclerView.Adapter<PadronAdapter.PadronViewHolder> {
    private Context mCtx;
    /**
     * The list shown right now; each position passed to onBindViewHolder indexes into it, and
     * filtrar replaces it.
     */
    private List<Padron> listaPadron;

    public PadronAdapter(Context mCtx, List<Padron> listaPadron) {
        this.mCtx = mCtx;
        this.listaPadron = listaPadron;
    }

    @NonNull
    @Override
    public PadronAdapter.PadronViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.style_beneficiaries, null);
        return new PadronAdapter.PadronViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PadronAdapter.PadronViewHolder holder, int position) {
        Padron padron = listaPadron.get(position);
        holder.curp.setText(Html.fromHtml("<b>Curp: </b>" + padron.getCurp()));
        // The name is joined as nombre, apellido paterno, apellido materno with single spaces,
        // e.g. "Ana", "Ruiz", "Sol" shows as "Nombre: Ana Ruiz Sol".
        holder.nombre.setText(Html.fromHtml("<b>Nombre: </b>" + padron.getNombre() + " " + padron.getApellidoP() + " " + padron.getApellidoM()));
    }

    @Override
    public int getItemCount() {
        if(listaPadron != null) {
            return listaPadron.size();
        }
        return 0;
    }

    /**
     * Stores the caller's list itself rather than a copy, then asks the RecyclerView to rebind
     * every visible row.
     */
    public void filtrar(ArrayList<Padron> filtroPadron) {
        listaPadron = filtroPadron;
        notifyDataSetChanged();
    }

    /**
     * Finds the row's TextViews once per inflated view, so binding only sets text.
     */
    public class PadronViewHolder extends RecyclerView.ViewHolder {
        public TextView curp, nombre, enlace;

        public PadronViewHolder(View view) {
            super(view);
            curp = view.findViewById(R.id.tvCurpPadron);
            nombre = view.findViewById(R.id.tvNombrePadron);
        }
    }
}
