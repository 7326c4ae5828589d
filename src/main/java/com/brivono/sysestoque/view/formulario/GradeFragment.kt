/*
 * Shows a product's grades in a RecyclerView and lets the user add a grade from form fields, edit
 * one through GradeDialogFragment, or delete one after a confirmation dialog. Adding and deleting
 * each hand a TaskCallback to executeTransaction: its execute() calls EstoqueService, and its
 * onError(null) updates the adapter and the count label. The shared fields produto, grade and
 * gradePosition must be set before a transaction or dialog starts, because the later callbacks
 * read them rather than taking arguments. produto is restored from saved state or fragment
 * arguments in onActivityCreated, which must run before any other method here touches it.
 */
package com.brivono.sysestoque.view.formulario

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.santalu.maskara.widget.MaskEditText
import com.brivono.sysestoque.R
import com.brivono.sysestoque.view.ApplicationSysEstoque
import com.brivono.sysestoque.view.GradeAdapter
import com.brivono.sysestoque.view.ListaGrade
import com.brivono.sysestoque.view.dialog.GradeDialogFragment
import com.brivono.sysestoque.model.dados.BancoDados
import app.estoque.remote.EstoqueService
import app.callbacks.TaskCallback
import app.model.Additive
import app.model.Medicine
import app.model.Promotion
import app.util2.DialogUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class GradeFragment : TransactionFragment(),
    GradeDialogFragment.OnGradeUpdatedListener,
    View.OnClickListener, TaskCallback, GradeAdapter.GradeClickListener
{

    // Index of the grade last chosen in onEdit or onDelete; onGradeUpdated and DeleteGradeCallback
    // use it to target the adapter row, and it survives recreation through onSaveInstanceState.
    private var gradePosition: Int = 0
    // Set by onEdit, onDelete or saveGrade before anything reads it; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var grade: Promotion

    // Only one confirmation is tracked at a time: onDelete dismisses the previous one before
    // replacing it, and onStop dismisses the current one.
    private var confirmDialog: AlertDialog? = null

    // Filled by the date pickers, then recomputed from the field text in saveGrade, which sets it
    // to null when the field is empty.
    private var fabricationDate: Date? = null
    private var validityDate: Date? = null

    lateinit var produto: Medicine

    // Chooses the label by grade count: 0 gives "Nenhuma grade adicionada", 1 gives "1 grade", 3
    // gives "3 grades".
    private fun updateGradeLabel() {
        val textView = requireView().findViewById<AppCompatTextView>(R.id.text_listagem)
        val text: String = when {
            produto.grades.isEmpty() -> {
                "Nenhuma grade adicionada"
            }

            produto.grades.size > 1 -> {
                "${produto.grades.size} grades"
            }

            else -> {
                "1 grade"
            }
        }

        textView.text = text
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity()

        // When dates are not editable, the picker buttons get no click listener and are hidden
        // together with their fields, so onClick never opens a picker.
        val isFarmaciaOuMedico = BancoDados.isDateEditable(activity)

        if (isFarmaciaOuMedico) {
            requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao).setOnClickListener(this)
            requireView().findViewById<AppCompatImageButton>(R.id.button_validade).setOnClickListener(this)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.text_edit_fabricacao).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.text_edit_validade).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao).visibility = View.GONE
            requireView().findViewById<AppCompatImageButton>(R.id.button_validade).visibility = View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        requireView().findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        // Configurar um gerenciador de layout para controlar a posição dos itens
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        // Define a orientação do RecyclerView
        (mLayoutManager as LinearLayoutManager).orientation = LinearLayoutManager.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = mLayoutManager

        // Saved state takes priority over arguments; if neither holds a Medicine under this key,
        // the !! throws.
        produto = savedInstanceState?.getParcelable<Medicine>(getString(R.string.produto))
            ?: arguments?.getParcelable<Medicine>(getString(R.string.produto))!!

        // Defaults to 0 on first creation, when there is no saved state.
        gradePosition = savedInstanceState?.getInt(getString(R.string.key_position_list)) ?: 0

        val application = activity.application as ApplicationSysEstoque

        context?.let {
            // The adapter reports edits and deletes back to this fragment; the last argument is
            // true only when more than one warehouse exists.
            val gradeAdapter =
                GradeAdapter(
                    it,
                    produto.grades,
                    this@GradeFragment,
                    application.warehouses.size > 1
                )
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = gradeAdapter
        }

        updateGradeLabel()
    }

    // Negative-button handler that does nothing, so "não" just closes the dialog.
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    // Stores the row and grade first because DeleteGradeCallback reads both fields instead of
    // taking parameters.
    override fun onDelete(grade: Promotion, position: Int) {
        this.gradePosition = position
        this.grade = grade
        val builder = activity?.let {
            AlertDialog.Builder(it)
        }
        builder?.setMessage("Deseja excluir a grade \"${grade.name}\"?")
        builder?.setPositiveButton(R.string.sim) { _, _ ->

            val call = DeleteGradeCallback()

            executeTransaction(call, getString(R.string.aguarde))
        }
        builder?.setNegativeButton(R.string.nao, NoOpClickListener)
        // Dismisses any earlier dialog before the reference is overwritten, so it cannot stay open
        // untracked.
        confirmDialog?.dismiss()
        confirmDialog = builder?.create()
        confirmDialog?.show()
    }

    override fun onEdit(grade: Promotion, position: Int) {
        this.gradePosition = position
        this.grade = grade

        // The fields are already set before these guards, so a rejected edit still changes
        // gradePosition and grade.
        if (position < 0) {
            showMessage("Erro, a posição na lista é ${position}!")
            return
        }

        if (grade.id < 1) {
            showMessage("Erro, a grade da posição ${position} está com código ${grade.id}!")
            return
        }

        // Receives both the grade and the product; a confirmed change comes back through
        // onGradeUpdated.
        val gradeDialog = GradeDialogFragment(this@GradeFragment)
        val bundle = Bundle()
        bundle.putParcelable(getString(R.string.grade), grade)
        bundle.putParcelable(getString(R.string.produto), produto)
        gradeDialog.arguments = bundle
        gradeDialog.locksOrientation = true
        gradeDialog.show(parentFragmentManager, GradeDialogFragment.tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.grades, container, false)
    }

    override fun onClick(v: View) {
        // Each branch compares the clicked view with a button looked up from the current view.
        when(v) {
            requireView().findViewById<AppCompatImageButton>(R.id.button_fabricacao) -> {
                val calendar = Calendar.getInstance()

                // Opens the picker on the date chosen before, or on today when none has been
                // chosen.
                calendar.time = fabricationDate ?: Date()

                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                val picker = DatePickerDialog(requireActivity(),
                    { _, year, monthOfYear, dayOfMonth ->
                        val cal = GregorianCalendar(year, monthOfYear, dayOfMonth)
                        fabricationDate = cal.time
                        val formatter = SimpleDateFormat("dd/MM/yyyy")
                        requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).setText(formatter.format(fabricationDate))
                    }
                    , year, month, day)
                picker.show()
            }
            requireView().findViewById<AppCompatImageButton>(R.id.button_validade) -> {
                val calendar = Calendar.getInstance()

                calendar.time = validityDate ?: Date()

                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val day = calendar.get(Calendar.DAY_OF_MONTH)

                val picker = DatePickerDialog(requireActivity(),
                    { _, year, monthOfYear, dayOfMonth ->
                        val cal = GregorianCalendar(year, monthOfYear, dayOfMonth)
                        validityDate = cal.time
                        val formatter = SimpleDateFormat("dd/MM/yyyy")
                        requireView().findViewById<MaskEditText>(R.id.edit_validade).setText(formatter.format(validityDate))
                    }
                    , year, month, day)
                picker.show()
            }

        }
    }

    // Validates in order description, quantity presence, fabrication date, validity date, then
    // quantity value; the first failure marks its field or shows an alert and returns without
    // starting a transaction.
    fun saveGrade() {

        hideKeyboard()

        // Requires the host activity to be ListaGrade, otherwise the cast throws; the selected
        // warehouse may be null and is stored with the grade as is.
        val warehouse : Additive? = (activity as ListaGrade).selectedArmazem

        val descricao = requireView().findViewById<TextInputEditText>(R.id.edit_descricao).text.toString()
        val quantidade = requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).text.toString()

        if (descricao.isEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.edit_descricao).error = "Informe a descrição!"
            return
        }

        if (quantidade.isEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error = "Informe a quantidade!"
            return
        }

        if (requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).text.toString().isEmpty()) {
            fabricationDate = null
        } else {
            val fabricacao = requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).text.toString()

            // A complete masked date dd/MM/yyyy has exactly 10 characters, so shorter text means
            // the mask was not fully filled.
            if (fabricacao.length < 10) {
                requireView().findViewById<MaskEditText>(R.id.edit_fabricacao).error = "Fabricação inválida!"
                return
            }

            // Splits "31/12/yyyy" into day 31 and month 12, which becomes the zero-based month 11
            // below.
            val parts = fabricacao.split("/")
            val day = parts[0].toInt()
            val month = parts[1].toInt() - 1
            val year = parts[2].toInt()

            val calendar = GregorianCalendar(year, month, day)
            // With lenient off, reading calendar.time throws for out-of-range fields such as day
            // 31 in February, which the catch turns into an alert.
            calendar.isLenient = false

            try {
                fabricationDate = calendar.time
            } catch (dfe: Exception) {
                DialogUtils.showAlert(requireActivity(), "Data de fabricação inválida!")
                return
            }
        }

        if (requireView().findViewById<MaskEditText>(R.id.edit_validade).text.toString().isEmpty()) {
            validityDate = null
        } else {
            // Same parsing as the fabrication date, with its own error messages.
            val validade = requireView().findViewById<MaskEditText>(R.id.edit_validade).text.toString()

            if (validade.length < 10) {
                requireView().findViewById<MaskEditText>(R.id.edit_validade).error = "Validade inválida!"
                return
            }

            val parts = validade.split("/")
            val day = parts[0].toInt()
            val month = parts[1].toInt() - 1
            val year = parts[2].toInt()

            val calendar = GregorianCalendar(year, month, day)
            calendar.isLenient = false

            try {
                validityDate = calendar.time
            } catch (dfe: Exception) {
                DialogUtils.showAlert(requireActivity(), "Data de validade inválida!")
                return
            }
        }

        try {
            if (quantidade.toDouble() < 0) {
                requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error = "Informe a quantidade positiva!"
                return
            }

            // New grades are built with id 0 and replace the grade field, which execute and
            // onError then read.
            grade = Promotion(0, descricao, quantidade.toDouble(), fabricationDate, validityDate, warehouse)

            // The fragment itself is the callback: execute adds the grade remotely, and onError
            // handles the result.
            executeTransaction(this@GradeFragment, getString(R.string.aguarde))

        } catch (nfe: NumberFormatException) {
            requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).error = "Quantidade inválida!"
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Replaces the row at the position recorded by onEdit.
    override fun onGradeUpdated(grade: Promotion) {

        hideKeyboard()

        val gradeAdapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as GradeAdapter

        gradeAdapter.updateGrade(grade, gradePosition)
    }

    // Keeps the position and product so onActivityCreated can restore them after recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(getString(R.string.key_position_list), gradePosition)
        outState.putParcelable(getString(R.string.produto), produto)
    }

    // Closes an open delete confirmation when the fragment stops; its "sim" action does not run.
    override fun onStop() {
        super.onStop()
        confirmDialog?.dismiss()
    }

    // Does nothing when the fragment is detached; loggedUser must be set, or the !! throws.
    override fun execute() {
        activity?.let {
            val application = it.application as ApplicationSysEstoque
            val estoqueService = EstoqueService(
                it
            )
            estoqueService.adicionarGrade(application.loggedUser!!, grade, produto)
        }
    }

    // Chamado ao concluir a transação; e nulo indica sucesso
    override fun onError(e: Exception?) {
        if (e != null) {
            showError("erro ao adicionar grade", e)
            return
        }

        // Form fields are cleared only after a successful add, so a failed add keeps the user's
        // input.
        requireView().findViewById<TextInputEditText>(R.id.edit_descricao).setText(null)
        requireView().findViewById<TextInputEditText>(R.id.edit_quantidade).setText(null)

        val gradeAdapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as GradeAdapter

        // Appends the new grade at the end, using the current grade count as its index.
        gradeAdapter.addGrade(grade, produto.grades.size)

        updateGradeLabel()
    }

    // Inner class so it can read grade, produto and gradePosition from the fragment that started
    // the delete.
    private inner class DeleteGradeCallback : TaskCallback {

        override fun execute() {
            activity?.let {
                val application = it.application as ApplicationSysEstoque
                val estoqueService = EstoqueService(
                    it
                )
                estoqueService.deletarGrade(application.loggedUser!!, grade, produto)
            }
        }

        /**
         * On success, removes the row at gradePosition, refreshes the count label, then resets the
         * stock.
         */
        override fun onError(e: Exception?) {
            if (e != null) {
                showError("erro ao deletar grade", e)
                return
            }

            val gradeAdapter = requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter as GradeAdapter

            gradeAdapter.removeGrade(gradePosition)

            updateGradeLabel()

            resetWarehouseStock()
        }

        private fun resetWarehouseStock() {
            // When the last grade is removed, every warehouse quantity drops to 0.0; while grades
            // remain, quantities are left as they are.
            if (produto.grades.isEmpty()) {
                for (additive in produto.stocks) {
                    additive.quantity = 0.0
                }
            }
        }

    }
}
