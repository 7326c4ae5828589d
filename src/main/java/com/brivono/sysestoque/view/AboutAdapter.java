/*
 * Displays a list of AboutItem entries in a RecyclerView, one item_sobre row per entry showing an
 * image resource and a text. onCreateViewHolder inflates a row and keeps its two views in an
 * AboutViewHolder, and onBindViewHolder fills that holder from the entry at the same position. The
 * list is held by reference, so getItemCount follows its current size.
 */
package com.brivono.sysestoque.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.estoque.remote.AboutItem;

import com.brivono.sysestoque.R;

import java.io.Serializable;
import java.util.List;

public final class AboutAdapter extends RecyclerView.Adapter<AboutAdapter.AboutViewHolder> implements Serializable {
    private final Context context;
    private final List<AboutItem> items;


    /**
     * Both arguments are stored as given. The context is used only to get a LayoutInflater for new
     * rows.
     */
    public AboutAdapter(Context context, List<AboutItem> itens) {
        this.context = context;
        this.items = itens;
    }

    @Override
    public void onBindViewHolder(final AboutAdapter.AboutViewHolder holder, final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public AboutAdapter.AboutViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The parent is passed so the row gets its layout params. attachToRoot is false because
        // RecyclerView attaches the row itself.
        final View view =
                LayoutInflater.from(context).inflate(R.layout.item_sobre, parent, false);
        return new AboutViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class AboutViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        
        public AboutViewHolder(View view) {
            super(view);

            View findViewById = view.findViewById(R.id.image_sobre);
            this.imageView = (ImageView) findViewById;

            View findViewById2 = view.findViewById(R.id.text_sobre);
            this.textView = (TextView) findViewById2;
        }

        public final void bind(final AboutItem itemSobre) {
            this.imageView.setImageResource(itemSobre.getImageRes());
            this.textView.setText(itemSobre.getText());
        }
    }
}
