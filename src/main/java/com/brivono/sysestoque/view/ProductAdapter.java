/*
 * Shows a list of Medicine products in a RecyclerView, one item_produto row each. Each holder
 * looks up the name and EAN views once and refills them on every bind. replaceProduct swaps one
 * entry in the list and asks RecyclerView to rebind just that position.
 */
package com.brivono.sysestoque.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Medicine;

import com.brivono.sysestoque.R;

import java.io.Serializable;
import java.util.List;

/**
 * Shows each medicine's normalized name and EAN in item_produto rows. The list is kept by
 * reference, so replaceProduct writes into the caller's list.
 */
public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> implements Serializable {
    private final Context context;
    private final List<Medicine> products;

    public ProductAdapter(Context context, List<Medicine> produtos) {
        this.context = context;
        this.products = produtos;
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        holder.bind(products.get(position));
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is used only for layout params.
        final View view =
                LayoutInflater.from(context).inflate(R.layout.item_produto, parent, false);
        return new ProductViewHolder(view);
    }

    /**
     * Nothing happens for a null product or for a position at or beyond the list size. For
     * example, with three products, position 3 is ignored, while position 2 replaces the last row
     * and redraws it.
     */
    public final void replaceProduct(Medicine produto, int position) {
        if (produto == null) {
            return;
        } else {
            if (products.size() <= position) {
                return;
            } else {
                products.set(position, produto);
                notifyItemChanged(position);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public final class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView eanView;

        public ProductViewHolder(View view) {
            super(view);

            View findViewById = view.findViewById(R.id.text_produto);
            this.nameView = (TextView) findViewById;

            View findViewById2 = view.findViewById(R.id.text_ean);
            this.eanView = (TextView) findViewById2;
        }

        public final void bind(Medicine produto) {
            this.nameView.setText(produto.getNormalizedName());
            // The EAN view is filled from getEan().
            this.eanView.setText(produto.getEan());
        }
    }
}
