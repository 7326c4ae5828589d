// Stands in for com.santalu.maskara.MaskChangedListener, of the Maskara input-mask library that no
// registry serves: keeps the text of the field it watches formatted by its mask.
package com.santalu.maskara

import android.text.Editable
import android.text.TextWatcher

class MaskChangedListener(val mask: Mask) : TextWatcher {

    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        val masked = mask.format(s)
        if (formatting || masked == s.toString()) return
        formatting = true
        // The field's filters (a digits-only input type among them) would drop the mask's characters.
        val filters = s.filters
        s.filters = arrayOf()
        s.replace(0, s.length, masked)
        s.filters = filters
        formatting = false
    }
}
