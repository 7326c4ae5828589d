// Stands in for com.santalu.maskara.Mask, of the Maskara input-mask library that no registry
// serves: a mask written with '#' for each digit, every other character shown as it is.
package com.santalu.maskara

class Mask(val value: String) {

    /** Puts the digits of [text] into the mask, up to the last digit given: "2512" gives "25/12". */
    fun format(text: CharSequence): String {
        val digits = unformat(text)
        val masked = StringBuilder()
        var next = 0
        for (c in value) {
            if (next == digits.length) break
            masked.append(if (c == '#') digits[next++] else c)
        }
        return masked.toString()
    }

    /** The digits of [text], without the mask's characters. */
    fun unformat(text: CharSequence): String = text.filter { it.isDigit() }.toString()
}
