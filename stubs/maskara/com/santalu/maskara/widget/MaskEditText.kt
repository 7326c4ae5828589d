// Stands in for com.santalu.maskara.widget.MaskEditText, of the Maskara input-mask library that no
// registry serves: a text field formatted by the mask of its app:mask attribute, or by a
// MaskChangedListener added to it; without either it is a plain field.
package com.santalu.maskara.widget

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import com.brivono.sysestoque.R
import com.google.android.material.textfield.TextInputEditText
import com.santalu.maskara.Mask
import com.santalu.maskara.MaskChangedListener

class MaskEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {

    private var maskListener: MaskChangedListener? = null

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MaskEditText)
        array.getString(R.styleable.MaskEditText_mask)?.let { addTextChangedListener(MaskChangedListener(Mask(it))) }
        array.recycle()
    }

    /** The text without the mask's characters ("25/12/2024" gives "25122024"); the text as is without a mask. */
    val unMasked: String
        get() = maskListener?.mask?.unformat(text ?: "") ?: text.toString()

    override fun addTextChangedListener(watcher: TextWatcher?) {
        if (watcher is MaskChangedListener) maskListener = watcher
        super.addTextChangedListener(watcher)
    }
}
