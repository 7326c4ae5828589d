/*
 * A configurable alert dialog: callers store an icon, title, message, error and button labels with
 * callbacks through the setters before it is shown. onCreateView reads those fields once to fill
 * the inflated dialog_alert layout, and it hides every view whose value is absent. Pressing either
 * button runs its callback, if any, and then dismisses the dialog. The built view is kept in
 * rootView, and onResume widens the dialog window to a fraction of the screen width. The fields
 * are read only while the view is built, so calling a setter afterwards does not change what is
 * shown.
 */
package com.brivono.sysestoque.view.dialog

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.util2.OrientationUtil
import com.brivono.sysestoque.R
import app.util.getScreenHeight
import app.util.getScreenWidth

/**
 * Alert dialog
 *
 */
class AlertDialogFragment : BaseDialogFragment() {

    /**
     * Holds the inflated layout so that onResume can pass it to resizeDialog.
     */
    private var rootView: View? = null

    /**
     * Zero means no icon, and onCreateView then hides the ImageView.
     */
    @DrawableRes
    private var iconRes = 0
    private var title: String? = null
    private var message: String? = null

    /**
     * A nonzero id takes precedence over message: onCreateView resolves it with getString and
     * overwrites message before showing it.
     */
    @StringRes
    private var messageRes = 0
    private var error: String? = null
    private var negativeText: String? = null

    /**
     * This follows the same precedence as messageRes: a nonzero id replaces negativeText when the
     * view is built, and if both are absent the negative button is hidden.
     */
    @StringRes
    private var negativeRes = 0
    private var positiveText: String? = null

    @StringRes
    private var positiveRes = 0
    /**
     * These biases are applied to the buttons' ConstraintLayout params, where 0.5 centres a button
     * between its constraints.
     */
    private var negativeBias = 0.5f
    private var positiveBias = 0.5f

    /**
     * Each callback is invoked on click, before dismiss. If it is null, the button only dismisses
     * the dialog.
     */
    private var negativeCallback: ButtonCallback? = null
    private var positiveCallback: ButtonCallback? = null

    /**
     * The resize runs on every resume, after the dialog window exists, so the width follows the
     * current orientation.
     */
    override fun onResume() {
        super.onResume()
        resizeDialog(rootView)
    }

    /**
     * Only the window width is changed; the height is logged but left as it was. The width is the
     * screen width times 0.6 in landscape and 0.85 otherwise, so a 1080 px portrait screen gives
     * 918. Nothing happens if the dialog or its window is null.
     */
    private fun resizeDialog(rootView: View?) {
        val context = requireContext()
        val screenWidth = getScreenWidth(context)
        val screenHeight = getScreenHeight(context)
        Log.d("DialogAlert", "screen -> width -> $screenWidth")
        Log.d("DialogAlert", "screen -> height -> $screenHeight")

        val dialog = this.dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                val wl = window.attributes
                Log.d("DialogAlert", "dialog window -> width -> ${wl.width}")
                Log.d("DialogAlert", "dialog window -> height -> ${wl.height}")

                val resize = if (OrientationUtil.isLandscape(requireContext())) 0.6 else 0.85
                wl.width = (screenWidth * resize).toInt()
                // The new width takes effect only when the attributes are written back to the
                // window.
                window.attributes = wl
            }
        }
    }

    fun setIconRes(@DrawableRes resId: Int) { iconRes = resId }
    fun setTitle(title: String?) { this.title = title }
    fun setMessage(message: String?) { this.message = message }
    fun setError(error: String?) { this.error = error }

    /**
     * A resource id of 0 leaves the button hidden unless negativeText is set. The callback is
     * stored in either case.
     */
    fun setNegativeButton(@StringRes resId: Int, callback: ButtonCallback?) {
        negativeRes = resId
        negativeCallback = callback
    }

    fun setPositiveButton(@StringRes resId: Int, callback: ButtonCallback?) {
        positiveRes = resId
        positiveCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_alert, container, false)

        val alertIcon = view.findViewById<ImageView>(R.id.alert_icon)
        val alertTitle = view.findViewById<TextView>(R.id.alert_title)
        val alertMessage = view.findViewById<TextView>(R.id.alert_message)
        val alertError = view.findViewById<TextView>(R.id.alert_error)
        val negativeButton = view.findViewById<Button>(R.id.button_negative)
        val positiveButton = view.findViewById<Button>(R.id.button_positive)

        (negativeButton.layoutParams as ConstraintLayout.LayoutParams).also {
            // The params are assigned back so that the button is laid out again with the new bias.
            it.horizontalBias = negativeBias
            negativeButton.layoutParams = it
        }

        (positiveButton.layoutParams as ConstraintLayout.LayoutParams).also {
            it.horizontalBias = positiveBias
            positiveButton.layoutParams = it
        }

        if (iconRes == 0) {
            alertIcon.visibility = View.GONE
        }
        else {
            alertIcon.setImageResource(iconRes)
            alertIcon.visibility = View.VISIBLE
        }

        if (title == null) {
            alertTitle.visibility = View.GONE
        }
        else {
            alertTitle.text = title
            alertTitle.visibility = View.VISIBLE
        }

        if (message == null && messageRes == 0) {
            alertMessage.visibility = View.GONE
        }
        else {
            if (messageRes != 0) {
                message = getString(messageRes)
            }
            alertMessage.text = message
            alertMessage.visibility = View.VISIBLE
        }

        if (error == null) {
            alertError.visibility = View.GONE
        }
        else {
            alertError.text = error
            alertError.visibility = View.VISIBLE
        }

        // With neither text nor resource id, the negative button is hidden and the positive
        // button's horizontalBias is set to .999f instead of positiveBias.
        if (negativeText == null && negativeRes == 0) {
            negativeButton.visibility = View.GONE
            (positiveButton.layoutParams as ConstraintLayout.LayoutParams).also {
                // A bias near 1 moves the lone positive button to the end side instead of centring
                // it.
                it.horizontalBias = .999f
                positiveButton.layoutParams = it
            }
        }
        else {
            if (negativeRes != 0) {
                negativeText = getString(negativeRes)
            }

            negativeButton.text = negativeText
            // The callback may be null; dismiss is called after it either way.
            negativeButton.setOnClickListener {
                negativeCallback?.onConfirm()
                // Dismiss runs after the callback, so the callback still sees the dialog attached.
                this.dismiss()
            }
            negativeButton.visibility = View.VISIBLE
        }

        if (positiveText == null && positiveRes == 0) {
            positiveButton.visibility = View.GONE
        }
        else {
            if (positiveRes != 0) {
                positiveText = getString(positiveRes)
            }
            positiveButton.text = positiveText
            positiveButton.setOnClickListener {
                positiveCallback?.onConfirm()
                this.dismiss()
            }
            positiveButton.visibility = View.VISIBLE
        }

        // A retained instance keeps the stored fields and callbacks across configuration changes,
        // because the setters write nothing to a Bundle.
        setRetainInstance(true)
        rootView = view
        return view
    }

    /**
     * The same single-method callback serves both buttons, so onConfirm is also what the negative
     * button calls.
     */
    interface ButtonCallback {

        fun onConfirm()
    }

}
