/*
 * Lets the user mark up a cost by a percentage and returns the rounded total. onActivityCreated
 * fills the fields from the fragment arguments and then attaches CostWatcher and PercentWatcher.
 * Whichever field the user is typing in recomputes the total into the cost member and echoes it to
 * the read-only result field. On confirm, onClick passes that stored cost to the listener and
 * dismisses the dialog. All view access goes through findCachedView, whose id-to-view map is
 * cleared in onDestroyView.
 */
package com.brivono.sysestoque.view.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.util2.MoneyUtil;

import com.google.android.material.textfield.TextInputEditText;
import com.brivono.sysestoque.R;

import java.util.HashMap;

/**
 * Dialog that adds a percentage to a cost and hands the total back through OnResultListener on
 * confirm. It uses three fields: edit_custo for the cost, edit_percent, and the read-only
 * edit_result.
 */
public final class CalculatorDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Supplied through the constructor and called only from onClick when the confirm button is
     * pressed.
     */
    private final OnResultListener resultListener;
    /**
     * Holds the latest total. It starts as the argument cost and then takes each watcher's result.
     * It stays 0.0 when no arguments were given and nothing was typed.
     */
    private double cost;
    /**
     * Lazily created map from view id to view, filled by findCachedView.
     */
    private HashMap viewCache;

    public static final Companion companion = new Companion();
    private static final String TAG = "dialog_calculadora";

    public static String dialogTag() {
        return TAG;
    }

    public CalculatorDialog(OnResultListener resultListener) {
        this.resultListener = resultListener;
    }

    // Recomputes the result from the typed cost and the current percentage
    private final class CostWatcher implements TextWatcher {
        public CostWatcher() {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final TextInputEditText editText = (TextInputEditText) findCachedView(R.id.edit_custo);
            // Only typing in the focused cost field recomputes the total. A programmatic setText
            // on the field while it is unfocused leaves cost and the result unchanged.
            if (!editText.isFocused()) return;

            final String costText = String.valueOf(s);

            double res = 0.0;

            // Empty text or a lone "." gives a total of 0.0. Otherwise the total is the typed cost
            // plus res, rounded to cents. res is MoneyUtil.percentOf of the cost and the
            // percentage, each rounded to cents first.
            if (!(costText.length() == 0) && !costText.equals(".")) {
                try {
                    double roundedCost = MoneyUtil.roundToCents(Double.parseDouble(costText));
                    final TextInputEditText percentField = (TextInputEditText) findCachedView(R.id.edit_percent);
                    double percent = Double.parseDouble(String.valueOf(percentField.getText()));
                    res = MoneyUtil.percentOf(roundedCost, MoneyUtil.roundToCents(percent));

                    CalculatorDialog.this.cost = MoneyUtil.roundToCents(Double.parseDouble(costText) + res);
                } catch (NumberFormatException err) {
                    // Reached, for example, when the percent field is empty. res is still 0.0
                    // there, so the total is just the typed cost rounded to cents.
                    CalculatorDialog.this.cost = MoneyUtil.roundToCents(Double.parseDouble(costText) + res);
                }

            } else {
                CalculatorDialog.this.cost = res;
            }

            final TextInputEditText resultField = (TextInputEditText) findCachedView(R.id.edit_result);
            resultField.setText(String.valueOf(CalculatorDialog.this.cost));
        }
    }

    // Recomputes the result from the current cost and the typed percentage
    private final class PercentWatcher implements TextWatcher {
        public PercentWatcher() {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            final TextInputEditText editText = (TextInputEditText) findCachedView(R.id.edit_percent);
            // Same focus guard as in CostWatcher, applied to the percent field.
            if (!editText.isFocused()) return;

            final String percent = String.valueOf(s);

            double res = 0.0;

            if (!(percent.length() == 0) && !percent.equals(".")) {
                try {
                    final TextInputEditText costField = (TextInputEditText) findCachedView(R.id.edit_custo);
                    double typedCost = Double.parseDouble(String.valueOf(costField.getText()));

                    double roundedCost = MoneyUtil.roundToCents(typedCost);
                    res = MoneyUtil.percentOf(roundedCost, MoneyUtil.roundToCents(Double.parseDouble(percent)));

                    CalculatorDialog.this.cost = MoneyUtil.roundToCents(Double.parseDouble(String.valueOf(costField.getText())) + res);
                } catch (NumberFormatException err) {
                    // Reached when the cost or the percent cannot be parsed. res is still 0.0, so
                    // the total becomes the rounded cost, or 0.0 without a cost, as in CostWatcher.
                    final TextInputEditText costField = (TextInputEditText) findCachedView(R.id.edit_custo);
                    double typedCost = 0.0;
                    try {
                        typedCost = Double.parseDouble(String.valueOf(costField.getText()));
                    } catch (NumberFormatException err1) {
                    }
                    CalculatorDialog.this.cost = MoneyUtil.roundToCents(typedCost + res);
                }

            } else {
                // With no usable percent, the total is the typed cost without rounding. A cost
                // field of "12.345" shows "12.345", and an empty or unparseable cost gives 0.0.
                double typedCost = 0.0;
                try {
                    final TextInputEditText costField = (TextInputEditText) findCachedView(R.id.edit_custo);
                    typedCost = Double.parseDouble(String.valueOf(costField.getText()));
                } catch (NumberFormatException err) {
                }
                CalculatorDialog.this.cost = typedCost;
            }

            final TextInputEditText resultField = (TextInputEditText) findCachedView(R.id.edit_result);
            resultField.setText(String.valueOf(CalculatorDialog.this.cost));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_calculadora, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatButton) findCachedView(R.id.button_cancelar)).setOnClickListener(this);
        ((AppCompatButton) findCachedView(R.id.button_confirm)).setOnClickListener(this);

        // Without arguments, the fields keep their layout contents and cost stays 0.0. The Bundle
        // keys are read through string resources, so callers must store the description and the
        // cost under those same strings.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            final String descricao = bundle.getString(getString(R.string.descricao));
            // cost is set before the fields are filled, and the watchers are added only
            // afterwards, so these first setText calls do not recompute the total.
            cost = bundle.getDouble(getString(R.string.custo));

            final TextView dialogText = (AppCompatTextView) findCachedView(R.id.text_dialog);
            // The description is appended to the label's existing text rather than replacing it.
            dialogText.setText(dialogText.getText().toString() + descricao);

            ((TextInputEditText) findCachedView(R.id.edit_custo)).setText(String.valueOf(cost));
            ((TextInputEditText) findCachedView(R.id.edit_percent)).setText("");
            ((TextInputEditText) findCachedView(R.id.edit_result)).setText(String.valueOf(cost));
        }

        ((TextInputEditText) findCachedView(R.id.edit_custo)).addTextChangedListener(new CostWatcher());
        ((TextInputEditText) findCachedView(R.id.edit_percent)).addTextChangedListener(new PercentWatcher());

        // The result field is read-only
        final TextInputEditText editText = (TextInputEditText) findCachedView(R.id.edit_result);
        // The result field is disabled and not focusable in touch mode, so the user cannot edit
        // it. Its text color is then set explicitly.
        editText.setEnabled(false);
        final TextInputEditText editText1 = (TextInputEditText) findCachedView(R.id.edit_result);
        editText1.setFocusableInTouchMode(false);
        ((TextInputEditText) findCachedView(R.id.edit_result)).setTextColor(getResources().getColor(R.color.primary_text));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the confirm button reports a result. The cancel button gets no handling here beyond
        // super.onClick.
        if (v.equals((AppCompatButton) findCachedView(R.id.button_confirm))) {
            // The stored cost is sent rather than the text of edit_result, though both come from
            // the same computation.
            resultListener.onResult(cost);
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache here stops a later view from being handed views that belonged to the
        // destroyed one.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks a view up by id once and caches it
    public View findCachedView(int id) {
        HashMap hashMap = this.viewCache;
        if (hashMap == null) {
            hashMap = new HashMap();
            this.viewCache = hashMap;
        }
        // A missing id is stored as null, which the next call treats as a miss and looks up again.
        // Before the fragment has a view, null is returned and nothing is cached.
        View view = (View) hashMap.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            hashMap.put(id, view);
        }
        return view;
    }

    public interface OnResultListener {
        void onResult(double result);
    }

    /**
     * Exposes the same tag as dialogTag() through the static companion instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final String getTag() {
            return CalculatorDialog.TAG;
        }
    }
}
