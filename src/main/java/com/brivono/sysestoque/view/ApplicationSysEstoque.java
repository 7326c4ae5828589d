/*
 * Holds app-wide session state: the logged-in and edited user, the product and list position being
 * edited, and four shared lists that callers read and replace. Permission queries delegate to the
 * logged-in user's flags. License and sub-key activation go through a StoreRpcClient built on the
 * opened database, and any non-empty key is stored in BancoDados. onCreate installs the instance
 * as the default uncaught-exception handler, which opens EnviaLog and ends the process.
 */
package com.brivono.sysestoque.view;

import android.content.Intent;

import com.brivono.sysestoque.model.dados.BancoDados;
import app.estoque.remote.LabelEntry;
import app.estoque.remote.LabelItem;
import app.estoque.remote.LabelRecord;
import app.estoque.remote.UserAccount;
import app.rpc.StoreRpcClient;

import com.brivono.sysestoque.R;

import kotlin.jvm.internal.Intrinsics;

import app.model.Additive;
import app.model.Medicine;

import java.util.ArrayList;

public final class ApplicationSysEstoque extends androidx.multidex.MultiDexApplication implements java.lang.Thread.UncaughtExceptionHandler {

    /**
     * The four shared lists start empty and are held by reference. Getters hand out the live list,
     * so a caller's changes are seen by all others until a setter swaps in a new list.
     */
    private ArrayList<Additive> warehouses = new ArrayList<>();

    private ArrayList<LabelItem> suppliers = new ArrayList<>();

    private ArrayList<LabelEntry> groups = new ArrayList<>();

    private ArrayList<LabelRecord> brands = new ArrayList<>();
    /**
     * Starts at -1, but no method here tests its value.
     */
    private int editedPosition = -1;
    /**
     * Starts at -1. hasSelection counts any value above -1 as selected, so index 0 counts and
     * every negative value means none.
     */
    private int selectedIndex = -1;
    private Medicine editedProduct;
    private UserAccount loggedUser;
    private UserAccount editedUser;

    /**
     * Asks the RPC client for a key built from the stored main key and the given sub key. A null
     * or empty answer throws with the localized invalid-key message and nothing is saved;
     * otherwise the answer is stored as the sub key.
     */
    public final void activateSubKey(String subChave) throws Exception {

        Intrinsics.checkNotNullParameter(subChave, "subChave");
        StoreRpcClient client = new StoreRpcClient(BancoDados.INSTANCE.dbOpen(this));
        String chave = client.getRecord(BancoDados.INSTANCE.getChave(this), subChave);
        if (chave == null || chave.length() == 0) {
            throw new Exception(getString(R.string.chave_registro_invalida));
        }
        BancoDados.INSTANCE.saveChaveSub(this, chave);

    }

    public final boolean hasSelection() {
        return this.selectedIndex > -1;
    }

    public final void setSelectedIndex(int value) {
        this.selectedIndex = value;
    }

    public final Medicine getEditedProduct() {
        return this.editedProduct;
    }

    public final void setEditedProduct(Medicine produto) {
        this.editedProduct = produto;
    }

    public final UserAccount getLoggedUser() {
        return this.loggedUser;
    }

    public final void setLoggedUser(UserAccount usuario) {
        this.loggedUser = usuario;
    }

    public final UserAccount getEditedUser() {
        return this.editedUser;
    }

    public final void setEditedUser(UserAccount usuario) {
        this.editedUser = usuario;
    }

    /**
     * Each permission check returns false while loggedUser is null.
     */
    public final boolean isManager() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isManager() : false;
    }

    public final boolean isEanAdmin() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isEanAdmin() : false;
    }

    public final boolean isStockAdmin() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isStockAdmin() : false;
    }

    public final boolean isPriceAdmin() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isPriceAdmin() : false;
    }

    public final boolean isReferenceAdmin() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isReferenceAdmin() : false;
    }

    public final boolean isExpiryAdmin() {
        UserAccount usuario = this.loggedUser;
        return usuario != null ? usuario.isExpiryAdmin() : false;
    }

    public void onCreate() {
        super.onCreate();
        // From here on this object handles every uncaught exception on any thread, replacing
        // whatever default handler was set before.
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    public final boolean hasAnyFlagSet() {
        // isStockAdmin is left out here but included in hasNoFlagSet. If only isStockAdmin is
        // true, both methods return false.
        return isPriceAdmin() || isEanAdmin() || isExpiryAdmin() || isReferenceAdmin();
    }

    /**
     * True when no user is logged in or all five admin flags are false. isManager is not
     * consulted, so a manager without admin flags still gets true.
     */
    public final boolean hasNoFlagSet() {
        return !isStockAdmin() && !isPriceAdmin() && !isEanAdmin() && !isExpiryAdmin() && !isReferenceAdmin();
    }

    public final int getEditedPosition() {
        return this.editedPosition;
    }

    public final void setEditedPosition(int value) {
        this.editedPosition = value;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final ArrayList<Additive> getWarehouses() {
        return this.warehouses;
    }

    /**
     * Each list setter rejects null with an exception before it replaces the reference.
     */
    public final void setWarehouses(ArrayList<Additive> warehouses) {
        Intrinsics.checkNotNullParameter(warehouses, "<set-?>");
        this.warehouses = warehouses;
    }

    public final ArrayList<LabelItem> getSuppliers() {
        return this.suppliers;
    }

    public final void setSuppliers(ArrayList<LabelItem> suppliers) {
        Intrinsics.checkNotNullParameter(suppliers, "<set-?>");
        this.suppliers = suppliers;
    }

    public final ArrayList<LabelEntry> getGroups() {
        return this.groups;
    }

    public final void setGroups(ArrayList<LabelEntry> groups) {
        Intrinsics.checkNotNullParameter(groups, "<set-?>");
        this.groups = groups;
    }

    public final ArrayList<LabelRecord> getBrands() {
        return this.brands;
    }

    public final void setBrands(ArrayList<LabelRecord> brands) {
        Intrinsics.checkNotNullParameter(brands, "<set-?>");
        this.brands = brands;
    }

    public final void resetWarehouseQuantities() {
        // Only quantities are cleared. The list keeps its size and entries.
        for (Additive armazem : this.warehouses) {
            armazem.setQuantity(0.0D);
        }

    }

    /**
     * Does nothing once the database reports the app as registered. Otherwise it fetches a key
     * through the RPC client, throws the invalid-key message on a null or empty result, and saves
     * a valid key as the main key.
     */
    public final void checkLicense() throws Exception {

        BancoDados banco = BancoDados.INSTANCE;

        if (banco.isRegistered(this)) {
            return;
        }

        StoreRpcClient client = new StoreRpcClient(banco.dbOpen(this));
        String chave = client.getRecord("", "");

        if (chave == null || chave.length() == 0) {
            throw new Exception(this.getString(R.string.chave_registro_invalida));
        }

        banco.saveChave(this, chave);

    }

    /**
     * Prints the stack trace when one is given, then opens EnviaLog and ends the process with
     * status 1. The activity is started first because nothing after System.exit runs.
     */
    public void uncaughtException(Thread thread, Throwable exception) {

        if (exception != null) {
            exception.printStackTrace();
        }

        Intent intent = new Intent(this, EnviaLog.class);
        // NEW_TASK is needed because this context is an Application, not an Activity. CLEAR_TASK
        // with it wipes the existing task, so the crash screen is the only activity left in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        System.exit(1);

    }

}
