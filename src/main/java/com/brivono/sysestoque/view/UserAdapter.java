/*
 * Renders UserAccount entries in item_usuario rows, each showing the formatted person name and a
 * role label. Holders look up their two text views once. bind writes both views on every rebind,
 * so recycled rows never keep a previous user's text. replaceUser swaps one entry in the shared
 * list and rebinds only that row.
 */
package com.brivono.sysestoque.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.estoque.remote.UserAccount;
import app.util2.NameFormatter;

import com.brivono.sysestoque.R;

import java.io.Serializable;
import java.util.List;

public final class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> implements Serializable {
    private final Context context;
    private final List<UserAccount> users;

    /**
     * The list is kept by reference, so getItemCount and bind follow later changes the caller
     * makes to it. Those changes still need their own notify calls before the rows redraw.
     */
    public UserAdapter(Context context, List<UserAccount> usuarios) {
        this.context = context;
        this.users = usuarios;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        holder.bind(users.get(position));
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view =
                LayoutInflater.from(context).inflate(R.layout.item_usuario, parent, false);
        return new UserViewHolder(view);
    }

    /**
     * A null user is ignored. Unlike ProductAdapter.replaceProduct, the position is not
     * range-checked here, so it must be a valid index, or List.set throws
     * IndexOutOfBoundsException.
     */
    public final void replaceUser(UserAccount usuario, int position) {
        if (usuario == null) {
            return;
        } else {
            users.set(position, usuario);
            notifyItemChanged(position);
            return;
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public final class UserViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView adminView;

        public UserViewHolder(View view) {
            super(view);

            View findViewById = view.findViewById(R.id.text_usuario);
            this.nameView = (TextView) findViewById;

            View findViewById2 = view.findViewById(R.id.text_admin);
            this.adminView = (TextView) findViewById2;
        }

        public final void bind(UserAccount usuario) {
            this.nameView.setText(NameFormatter.formatPersonName(usuario.getName()));
            // The role label follows isManager(): true shows "Administrador" and false shows
            // "Usuário".
            this.adminView.setText(usuario.isManager() ? "Administrador" : "Usuário");
        }
    }
}
