// Stands in for com.santalu.maskara.MaskChangedListener, of the Maskara input-mask library that no
// registry serves: keeps the text of the field it watches formatted by its mask.
package com.santalu.maskara

import android.text.Editable
import android.text.TextWatcher

class MaskChangedListener(val mask: Mask) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    // The replacement calls this again, and then the text already fits the mask.
    override fun afterTextChanged(s: Editable) {
        val masked = mask.format(s)
        if (masked != s.toString()) s.replace(0, s.length, masked)
    }
}
