/*
 * Lists stock grades, held as Promotion objects, in a RecyclerView and passes edit and delete taps
 * to a GradeClickListener that the caller supplies. Each row is inflated once in
 * onCreateViewHolder. bind then refills every field and registers both button listeners again with
 * the row's current position. The mutating methods change the shared list first and then send the
 * matching RecyclerView notification, so the rows stay in step with the list only when changes go
 * through them.
 */
package com.brivono.sysestoque.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Promotion;

import com.brivono.sysestoque.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Binds grades to item_grade rows with edit and delete buttons. The list is held by reference,
 * not copied, so addGrade, removeGrade and updateGrade change the caller's list too.
 */
public final class GradeAdapter extends RecyclerView.Adapter<GradeAdapter.GradeViewHolder> implements Serializable {
    private final Context context;
    private final List<Promotion> grades;
    private final GradeClickListener clickListener;
    // Whether each row shows the warehouse of its grade
    private final boolean showWarehouse;


    public GradeAdapter(Context context, List<Promotion> grades, GradeClickListener clickListener, boolean showWarehouse) {
        this.context = context;
        this.grades = grades;
        this.clickListener = clickListener;
        this.showWarehouse = showWarehouse;
    }


    /**
     * A null grade is ignored. The position must lie between 0 and the list size inclusive, as
     * List.add requires. For example, adding at 0 to a three-item list moves the old rows to
     * positions 1 to 3.
     */
    public final void addGrade(final Promotion grade, final int position) {
        if (grade != null) {
            grades.add(position, grade);
            notifyItemInserted(position);
            // Rows after the inserted one are rebound, as in removeGrade, so their click
            // listeners report their new positions.
            notifyItemRangeChanged(position, grades.size());
        }
    }

    @Override
    public void onBindViewHolder(final GradeAdapter.GradeViewHolder holder, final int position) {
        holder.bind(grades.get(position), position);
    }

    @Override
    public GradeAdapter.GradeViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view =
                LayoutInflater.from(context).inflate(R.layout.item_grade, parent, false);
        return new GradeViewHolder(view);
    }

    /**
     * The grade at position is looked up and then removed by value, and List.remove(Object) drops
     * the first element equal to it. The range notification then rebinds the later rows so their
     * buttons report the shifted positions.
     */
    public void removeGrade(final int position) {
        grades.remove(grades.get(position));
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, grades.size());
    }

    /**
     * Replaces the grade in place and redraws only that row. A null grade leaves both the list and
     * the row untouched. The position must already exist, as List.set requires.
     */
    public final void updateGrade(Promotion grade, int position) {
        if (grade != null) {
            grades.set(position, grade);
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return grades.size();
    }

    /**
     * Each callback receives the grade and the adapter position the row had when it was last
     * bound.
     */
    public interface GradeClickListener {
        void onDelete(final Promotion grade, final int position);
        void onEdit(final Promotion grade, final int position);
    }

    public final class GradeViewHolder extends RecyclerView.ViewHolder {
        private final TextView descriptionView;
        private final TextView quantityView;
        private final TextView warehouseView;
        private final TextView manufactureView;
        private final TextView expiryView;
        private final ImageButton editButton;
        private final ImageButton deleteButton;

        public GradeViewHolder(View view) {
            super(view);

            View findViewById = view.findViewById(R.id.text_descricao);
            descriptionView = (TextView) findViewById;

            View findViewById2 = view.findViewById(R.id.text_quantidade);
            quantityView = (TextView) findViewById2;

            View findViewById3 = view.findViewById(R.id.text_armazem);
            warehouseView = (TextView) findViewById3;

            View findViewById4 = view.findViewById(R.id.text_fabricacao);
            manufactureView = (TextView) findViewById4;

            View findViewById5 = view.findViewById(R.id.text_validade);
            expiryView = (TextView) findViewById5;

            View findViewById6 = view.findViewById(R.id.button_edit);
            editButton = (ImageButton) findViewById6;

            View findViewById7 = view.findViewById(R.id.button_delete);
            deleteButton = (ImageButton) findViewById7;

        }

        /**
         * Every optional view gets its visibility set on both branches because holders are
         * recycled. Without that, a row reused from a grade that had a warehouse or a date would
         * keep showing the old value.
         */
        public final void bind(final Promotion grade, final int position) {
            descriptionView.setText(grade.getName());
            // The quantity field shows getQuantity() converted with String.valueOf.
            quantityView.setText(String.valueOf(grade.getQuantity()));

            // The warehouse line is hidden when the adapter was built with showWarehouse false,
            // even if the grade has a warehouse.
            if (grade.getWarehouse() == null || !showWarehouse) warehouseView.setVisibility(View.GONE);
            else {
                warehouseView.setText("Estoque " + grade.getWarehouse().getName());
                warehouseView.setVisibility(View.VISIBLE);
            }

            if (grade.getManufactureDate() == null) {
                manufactureView.setText(null);
                manufactureView.setVisibility(View.GONE);
            } else {
                // The pattern gives a two-digit day and month and a four-digit year, followed by a
                // trailing space. It uses the default locale and time zone, and a new formatter is
                // created on each bind.
                String dataStr = new SimpleDateFormat("dd/MM/yyyy ").format(grade.getManufactureDate());
                manufactureView.setText("Fabricação" + "\n" + dataStr);
                manufactureView.setVisibility(View.VISIBLE);
            }

            if (grade.getExpiryDate() == null) {
                expiryView.setText(null);
                expiryView.setVisibility(View.GONE);
            } else {
                String dataStr = new SimpleDateFormat("dd/MM/yyyy ").format(grade.getExpiryDate());
                expiryView.setText("Validade" + "\n" + dataStr);
                expiryView.setVisibility(View.VISIBLE);
            }

            // The listener captures grade and position from this bind call, so a click reports
            // those values until the row is bound again.
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    clickListener.onEdit(grade, position);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    clickListener.onDelete(grade, position);
                }
            });
        }
    }
}
