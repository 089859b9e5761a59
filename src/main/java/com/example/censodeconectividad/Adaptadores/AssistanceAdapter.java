/*
 * Shows a list of Photos in a RecyclerView, one platform simple_list_item_1 row per element, with
 * the photo's name as the row's only text. The adapter keeps the very list it was given, so a
 * caller that changes that list must notify the adapter for the rows to follow; getItemCount reads
 * the list's size on each layout pass.
 */
package com.example.censodeconectividad.Adaptadores;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.censodeconectividad.Modelos.Photos;

import java.util.List;

/**
 * One row for each pending photo name.
 */
public class AssistanceAdapter extends RecyclerView.Adapter<AssistanceAdapter.AssistanceViewHolder> {
    private Context mCtx;
    private List<Photos> listaFotos;

    public AssistanceAdapter(Context mCtx, List<Photos> listaFotos) {
        this.mCtx = mCtx;
        this.listaFotos = listaFotos;
    }

    @NonNull
    @Override
    public AssistanceAdapter.AssistanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        // The RecyclerView attaches each row itself, so the row must not be attached to the parent
        // here.
        View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        return new AssistanceAdapter.AssistanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssistanceAdapter.AssistanceViewHolder holder, int position) {
        // The RecyclerView only passes positions from 0 to getItemCount() - 1, so the position
        // indexes the list directly.
        holder.nombre.setText(listaFotos.get(position).getNombre());
    }

    @Override
    public int getItemCount() {
        return listaFotos.size();
    }

    public class AssistanceViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;

        public AssistanceViewHolder(View view) {
            super(view);
            // text1 is the single TextView in simple_list_item_1; it is looked up once per holder
            // and reused on every rebind.
            nombre = view.findViewById(android.R.id.text1);
        }
    }
}
