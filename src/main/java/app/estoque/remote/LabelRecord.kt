/*
 * Keeps a numeric code with a display name, equal and hashed by code alone, and can be written to
 * and rebuilt from an Android Parcel. correctName stores a NameFormatter result that toString
 * prefers, and the parcel holds both names so a rebuilt record shows the same text.
 */
package app.estoque.remote

import android.os.Parcel
import android.os.Parcelable
import app.util2.NameFormatter

class LabelRecord : Parcelable {

    val code: Int
    private val name: String
    private var correctedName: String = ""

    constructor(code: Int, name: String) {
        this.code = code
        this.name = name
    }

    /**
     * Stores the corrected form of the name, which toString prefers once set.
     */
    fun correctName() {
        correctedName = NameFormatter.formatPersonName(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        // Only the code decides equality, so records with code 7 and different names count as the
        // same record.
        return code == (o as LabelRecord).code
    }

    override fun hashCode(): Int {
        return code
    }

    override fun toString(): String {
        return if (correctedName.isNotEmpty()) correctedName else name
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(name)
        dest.writeString(correctedName)
    }

    constructor(`in`: Parcel) : this(`in`.readInt(), `in`.readString().toString()) {
        this.correctedName = `in`.readString().toString()
    }

    companion object {
        /**
         * Android looks up the parcel factory as a static field named CREATOR, and JvmField
         * exposes it as that field instead of behind a companion getter.
         */
        @JvmField
        @Suppress("UNUSED")
        val CREATOR: Parcelable.Creator<LabelRecord> = object : Parcelable.Creator<LabelRecord> {
            override fun createFromParcel(`in`: Parcel): LabelRecord {
                return LabelRecord(`in`)
            }

            override fun newArray(size: Int): Array<LabelRecord?> {
                return arrayOfNulls(size)
            }
        }
    }
}
