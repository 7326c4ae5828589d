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

/**
 * Holds app-wide session state and is the process-wide handler for uncaught exceptions.
 */
public final class ApplicationSysEstoque extends androidx.multidex.MultiDexApplication implements java.lang.Thread.UncaughtExceptionHandler {

    private ArrayList<Additive> items = new ArrayList<>();

    private ArrayList<LabelItem> categories = new ArrayList<>();

    private ArrayList<LabelEntry> groups = new ArrayList<>();

    private ArrayList<LabelRecord> reports = new ArrayList<>();
    /**
     * -1 means no index has been set.
     */
    private int startIndex = -1;
    private int selectedIndex = -1;
    private Medicine currentSession;
    private UserAccount primaryConfig;
    private UserAccount secondaryConfig;

    /**
     * Saves the returned key only when it is non-empty. Otherwise it throws with a localized
     * message and stores nothing.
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
        // Any value of 0 or more counts as a selection.
        return this.selectedIndex > -1;
    }

    public final void setSelectedIndex(int value) {
        this.selectedIndex = value;
    }

    public final Medicine getCurrentSession() {
        return this.currentSession;
    }

    public final void setCurrentSession(Medicine user) {
        this.currentSession = user;
    }

    public final UserAccount getPrimaryConfig() {
        return this.primaryConfig;
    }

    public final void setPrimaryConfig(UserAccount config) {
        this.primaryConfig = config;
    }

    public final UserAccount getSecondaryConfig() {
        return this.secondaryConfig;
    }

    public final void setSecondaryConfig(UserAccount config) {
        this.secondaryConfig = config;
    }

    /**
     * Each isPrimary* check returns false while primaryConfig is null. The flag it reads is the
     * one it calls, whatever the method name says.
     */
    public final boolean isPrimaryReady() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isActive() : false;
    }

    public final boolean isPrimaryLocked() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isCanDelete() : false;
    }

    public final boolean isPrimaryPending() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isCanSell() : false;
    }

    public final boolean isPrimaryExpired() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isCanEdit() : false;
    }

    public final boolean isPrimaryTrial() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isCanExport() : false;
    }

    public final boolean isPrimaryDemo() {
        UserAccount usuario = this.primaryConfig;
        return usuario != null ? usuario.isCanView() : false;
    }

    public void onCreate() {
        super.onCreate();
        // Replaces the default handler for every thread, so uncaughtException below handles all
        // crashes.
        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    public final boolean hasAnyFlagSet() {
        // isPrimaryPending is left out here but included in hasNoFlagSet. If only isCanSell is
        // true, both methods return false.
        return isPrimaryExpired() || isPrimaryLocked() || isPrimaryDemo() || isPrimaryTrial();
    }

    public final boolean hasNoFlagSet() {
        return !isPrimaryPending() && !isPrimaryExpired() && !isPrimaryLocked() && !isPrimaryDemo() && !isPrimaryTrial();
    }

    public final int getStartIndex() {
        return this.startIndex;
    }

    public final void setStartIndex(int value) {
        this.startIndex = value;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the live list, so callers' changes are seen app-wide. The setters replace the
     * reference.
     */
    public final ArrayList<Additive> getItems() {
        return this.items;
    }

    public final void setItems(ArrayList<Additive> items) {
        Intrinsics.checkNotNullParameter(items, "<set-?>");
        this.items = items;
    }

    public final ArrayList<LabelItem> getCategories() {
        return this.categories;
    }

    public final void setCategories(ArrayList<LabelItem> categories) {
        Intrinsics.checkNotNullParameter(categories, "<set-?>");
        this.categories = categories;
    }

    public final ArrayList<LabelEntry> getGroups() {
        return this.groups;
    }

    public final void setGroups(ArrayList<LabelEntry> groups) {
        Intrinsics.checkNotNullParameter(groups, "<set-?>");
        this.groups = groups;
    }

    public final ArrayList<LabelRecord> getReports() {
        return this.reports;
    }

    public final void setReports(ArrayList<LabelRecord> reports) {
        Intrinsics.checkNotNullParameter(reports, "<set-?>");
        this.reports = reports;
    }

    public final void resetAllItems() {
        // Only prices are cleared. The list keeps its size and entries.
        for (Additive produto : this.items) {
            produto.setPrice(0.0D);
        }

    }

    public final void checkLicense() throws Exception {

        BancoDados banco = BancoDados.INSTANCE;

        // Already registered: the server is not contacted.
        if (banco.isRegistered(this)) {
            return;
        }

        StoreRpcClient client = new StoreRpcClient(banco.dbOpen(this));
        String chave = client.getRecord("", "");

        // A null or empty key throws before anything is saved.
        if (chave == null || chave.length() == 0) {
            throw new Exception(this.getString(R.string.chave_registro_invalida));
        }

        banco.saveChave(this, chave);

    }

    public void uncaughtException(Thread thread, Throwable exception) {

        if (exception != null) {
            exception.printStackTrace();
        }

        Intent intent = new Intent(this, EnviaLog.class);
        // NEW_TASK is required to start an activity from an Application context. The clear flags
        // drop the crashed task's activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Ends the process after launching EnviaLog, so the app does not keep running in the state
        // that crashed.
        System.exit(1);

    }

}
