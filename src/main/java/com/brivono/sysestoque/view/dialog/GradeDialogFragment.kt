/*
 * Edits a Promotion's name, quantity and optional manufacture and expiry dates, then submits the
 * change through EstoqueService together with the Medicine it belongs to. onCreateView inflates
 * the layout. onActivityCreated wires the buttons, hides the date inputs when BancoDados says
 * dates are not editable, and fills the fields from the grade and produto arguments. onClick
 * either opens a date picker that writes straight into grade, or validates the form, applies it to
 * grade and calls executeTransaction with this fragment as the TaskCallback. execute then calls
 * alterarGrade, and onError treats a null exception as success, notifying the listener and
 * dismissing.
 */
package com.brivono.sysestoque.view.dialog

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.EstoqueService
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.santalu.maskara.widget.MaskEditText
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import app.callbacks.TaskCallback
import app.model.Promotion
import app.model.Product
import app.model.Medicine
import app.util2.DialogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class GradeDialogFragment(private val listener: OnGradeUpdatedListener) : BaseDialogFragment(),
    View.OnClickListener, TaskCallback {

    /**
     * Edited in place: the pickers and the save path write into this instance, which is what
     * execute sends and what the listener receives.
     */
    private lateinit var grade: Promotion
    /**
     * Only read in execute, where it is passed unchanged to alterarGrade.
     */
    private lateinit var produto: Product

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When dates are not editable, the pickers get no listener and both date rows are hidden.
        // The block below still fills them from grade, so saving re-parses those existing dates.
        if (BancoDados.isDateEditable(requireActivity())) {
            val btn = requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao)
            btn.setOnClickListener(this)

            val btn2 = requireView().findViewById<AppCompatImageButton>(R.id.button_validade)
            btn2.setOnClickListener(this)
        } else {
            val ti = requireView().findViewById<TextInputLayout>(R.id.text_edit_fabricacao)
            ti.visibility = View.GONE
            val ti2 = requireView().findViewById<TextInputLayout>(R.id.text_edit_validade)
            ti2.visibility = View.GONE

            val btn = requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao)
            btn.visibility = View.GONE
            val btn2 = requireView().findViewById<AppCompatImageButton>(R.id.button_validade)
            btn2.visibility = View.GONE
        }

        // onClick has no cancel branch, so this button gets only whatever super.onClick does.
        val btnCancel = requireView().findViewById<AppCompatButton>(R.id.button_cancelar)
        btnCancel.setOnClickListener(this)

        val btnAlter = requireView().findViewById<AppCompatButton>(R.id.button_alterar)
        btnAlter.setOnClickListener(this)

        // Both grade and produto must come in the arguments. The click handlers read grade, so
        // without it the lateinit access throws. The product argument must be a Medicine.
        val args: Bundle? = arguments
        if (args != null) {
            grade =
                args.getParcelable<Parcelable>(getString(R.string.grade)) as Promotion
            produto =
                args.getParcelable<Parcelable>(getString(R.string.produto)) as Medicine

            val nome = requireView().findViewById<TextInputEditText>(R.id.edit_descricao)
            nome.setText(grade.name)
            val valor = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade)
            // The quantity field starts from grade.quantity. Whatever it holds on save is what
            // execute sends as qtd.
            valor.setText(grade.quantity.toString())
            // A null date leaves the field empty, which the save path maps back to null; otherwise
            // it is written as dd/MM/yyyy, the 10-character form the save path requires.
            if (grade.manufactureDate == null) {
                val fab = requireView().findViewById<MaskEditText>(R.id.edit_fabricacao)
                fab.setText(null)
            } else {
                val fab = requireView().findViewById<MaskEditText>(R.id.edit_fabricacao)
                @SuppressLint("SimpleDateFormat")
                val formatDate = SimpleDateFormat("dd/MM/yyyy")
                fab.setText(formatDate.format(grade.manufactureDate))

            }
            if (grade.expiryDate == null) {
                val vld = requireView().findViewById<MaskEditText>(R.id.edit_validade)
                vld.setText(null)
            } else {
                val vld = requireView().findViewById<MaskEditText>(R.id.edit_validade)
                @SuppressLint("SimpleDateFormat")
                val formatDate = SimpleDateFormat("dd/MM/yyyy")
                vld.setText(formatDate.format(grade.expiryDate))
            }
        }
    }

    /**
     * Branches by comparing the clicked view's identity with each view looked up again, so a view
     * that matches none, such as cancel, is left to super.onClick.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        if (view === requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao)) {
            // The picker opens on the grade's current manufacture date, or on today when it is
            // unset.
            val c: Calendar = Calendar.getInstance()
            if (grade.manufactureDate == null) {
                c.time = Date()
            } else c.time = grade.manufactureDate
            val ano: Int = c.get(Calendar.YEAR)
            val mes: Int = c.get(Calendar.MONTH)
            val dia: Int = c.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(
                requireActivity(),
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        datePicker: DatePicker, year: Int,
                        month: Int, dayOfMonth: Int
                    ) {
                        // DatePicker months are zero-based like GregorianCalendar's, so they pass
                        // straight through; the time of day is midnight.
                        val dataEscolhida: Calendar = GregorianCalendar(year, month, dayOfMonth)
                        // grade changes as soon as a date is picked, before any save; the field is
                        // updated to match because the save path reads the field, not grade.
                        grade.manufactureDate = dataEscolhida.time
                        @SuppressLint("SimpleDateFormat")
                        val sDate = SimpleDateFormat("dd/MM/yyyy").format(
                            grade.manufactureDate
                        )
                        val fab = requireView().findViewById<MaskEditText>(R.id.edit_fabricacao)
                        fab.setText(sDate)
                    }
                },
                ano,
                mes,
                dia
            ).show()
        } else if (view === requireView().findViewById<AppCompatImageButton>(R.id.button_validade)) {
            // Same as the manufacture branch, applied to expiryDate and the validade field.
            val c: Calendar = Calendar.getInstance()
            if (grade.expiryDate == null) {
                c.time = Date()
            } else c.time = grade.expiryDate
            val ano: Int = c.get(Calendar.YEAR)
            val mes: Int = c.get(Calendar.MONTH)
            val dia: Int = c.get(Calendar.DAY_OF_MONTH)
            DatePickerDialog(
                requireActivity(),
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(
                        datePicker: DatePicker, year: Int,
                        month: Int, dayOfMonth: Int
                    ) {
                        val dataEscolhida: Calendar = GregorianCalendar(year, month, dayOfMonth)
                        grade.expiryDate = dataEscolhida.time
                        @SuppressLint("SimpleDateFormat")
                        val sDate = SimpleDateFormat("dd/MM/yyyy").format(
                            grade.expiryDate
                        )
                        val vld = requireView().findViewById<MaskEditText>(R.id.edit_validade)
                        vld.setText(sDate)
                    }
                },
                ano,
                mes,
                dia
            ).show()
        } else if (view === requireView().findViewById<AppCompatButton>(R.id.button_alterar)) {
            // Checks run in this order, and the first failure sets an error and returns:
            // description, quantity present, manufacture date, expiry date, then quantity numeric
            // and non-negative. Dates and name are assigned to grade as their checks pass, so a
            // later failure returns with them already applied.
            val nome = requireView().findViewById<TextInputEditText>(R.id.edit_descricao).text.toString()
            val valor = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString()
            if (nome.isEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.edit_descricao).error =
                    "Informe a descrição!"
                return
            }
            if (valor.isEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error =
                    "Informe a quantidade!"
                return
            }
            // An empty field clears the date; text shorter than 10 characters, such as one with a
            // two-digit year (8 characters), is rejected before parsing.
            if (requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).text.toString().isEmpty()) {
                grade.manufactureDate = null
            } else {
                if (requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).text.toString().length < 10) {
                    requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).error =
                        "Fabricação inválida!"
                    return
                }
                // Split on slashes into day, month and year; text starting 31/04 gives day 31 and
                // month index 3, which the non-lenient calendar rejects.
                val parts: List<String> =
                    requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).text.toString().split("/")
                val day = parts[0].toInt()
                // Calendar months are zero-based
                val month = parts[1].toInt() - 1
                val year = parts[2].toInt()
                val cal = GregorianCalendar(year, month, day)
                // Non-lenient, so an out-of-range field makes cal.time throw
                // IllegalArgumentException, caught below, instead of rolling over into the next
                // month.
                cal.isLenient = false
                try {
                    grade.manufactureDate = cal.time
                } catch (e: Exception) {
                    DialogUtils.showMessage(requireContext(), "Data de fabricação inválida!")
                    return
                }
            }
            // Expiry follows the same empty, length and parse rules as manufacture.
            if (requireView().findViewById<MaskEditText>(R.id.edit_validade).text.toString().isEmpty()) {
                grade.expiryDate = null
            } else {
                if (requireView().findViewById<MaskEditText>(R.id.edit_validade).text.toString().length < 10) {
                    requireView().findViewById<MaskEditText>(R.id.edit_validade).error =
                        "Validade inválida!"
                    return
                }
                val parts: List<String> =
                    requireView().findViewById<MaskEditText>(R.id.edit_validade).text.toString().split("/")
                val day = parts[0].toInt()
                // Calendar months are zero-based
                val month = parts[1].toInt() - 1
                val year = parts[2].toInt()
                val cal = GregorianCalendar(year, month, day)
                cal.isLenient = false
                try {
                    grade.expiryDate = cal.time
                } catch (e: Exception) {
                    DialogUtils.showMessage(requireContext(), "Data de validade inválida!")
                    return
                }
            }
            grade.name = nome
            try {
                val qtd = valor.toDouble()
                if (qtd < 0) {
                    requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error =
                        "Informe a quantidade positiva!"
                    return
                }

                // Passes this fragment as the TaskCallback with the R.string.aguarde text; execute
                // and onError below implement that callback.
                executeTransaction(this, getString(R.string.aguarde))
            } catch (e: NumberFormatException) {
                requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error =
                    "Quantidade inválida!"
                return
            }
        }
    }

    /**
     * Only inflates; all view lookups happen later through requireView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_grade, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Also the success path: null is treated as success, so the listener gets the edited grade and
     * the dialog dismisses. Otherwise showError is called and the dialog is not dismissed here.
     */
    override fun onError(e: Exception?) {
        if (e != null) {
            showError("erro ao alterar grade", e)
        } else {
            listener.onGradeUpdated(grade)
            dismiss()
        }
    }

    override fun execute() {
        val activity = this.activity
        if (activity != null) {
            val valor = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString()
            val qtd = valor.toDouble()
            val application: ApplicationSysEstoque =
                activity.application as ApplicationSysEstoque
            val estoqueService = EstoqueService(activity)
            // loggedUser must be set by now, or the !! throws.
            estoqueService.alterarGrade(application.loggedUser!!, grade, qtd, produto)
        }
    }


    /**
     * Called only from onError on success, with the same grade instance this dialog edited.
     */
    interface OnGradeUpdatedListener {
        fun onGradeUpdated(grade: Promotion)
    }

    companion object {
        private const val TAG = "dialog_grade"

        /**
         * Read-only access to TAG.
         */
        val tag: String
            get() = TAG
    }
}
