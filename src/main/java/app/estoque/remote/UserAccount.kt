/*
 * Carries a user's numeric code, name and seven permission flags, and can cross an Android Parcel.
 * Equality and hashing use only the code, so accounts with the same code stay equal whatever their
 * names or flags. The support flag is fixed at construction, while the name and the other flags
 * can be reassigned.
 */
package app.estoque.remote

import android.os.Parcel
import android.os.Parcelable

class UserAccount : Parcelable {

    val code: Int
    var name: String
    val isSupport: Boolean
    var isManager: Boolean = false
    var isStockAdmin: Boolean = false
    var isPriceAdmin: Boolean = false
    var isEanAdmin: Boolean = false
    var isExpiryAdmin: Boolean = false
    var isReferenceAdmin: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        return code == (o as UserAccount).code
    }

    override fun hashCode(): Int {
        return code
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Order is the code, the name, then the seven flags from isSupport to isReferenceAdmin as
        // one byte each, 1 or 0; the Parcel constructor must read in exactly this order.
        dest.writeInt(code)
        dest.writeString(name)
        dest.writeByte((if (isSupport) 1 else 0).toByte())
        dest.writeByte((if (isManager) 1 else 0).toByte())
        dest.writeByte((if (isStockAdmin) 1 else 0).toByte())
        dest.writeByte((if (isPriceAdmin) 1 else 0).toByte())
        dest.writeByte((if (isEanAdmin) 1 else 0).toByte())
        dest.writeByte((if (isExpiryAdmin) 1 else 0).toByte())
        dest.writeByte((if (isReferenceAdmin) 1 else 0).toByte())
    }

    constructor(code: Int, name: String, isSupport: Boolean, isManager: Boolean, isStockAdmin: Boolean, isPriceAdmin: Boolean, isEanAdmin: Boolean, isExpiryAdmin: Boolean, isReferenceAdmin: Boolean) {
        this.code = code
        this.name = name
        this.isSupport = isSupport
        this.isManager = isManager
        this.isStockAdmin = isStockAdmin
        this.isPriceAdmin = isPriceAdmin
        this.isEanAdmin = isEanAdmin
        this.isExpiryAdmin = isExpiryAdmin
        this.isReferenceAdmin = isReferenceAdmin
    }

    constructor(`in`: Parcel) {
        this.code = `in`.readInt()
        this.name = `in`.readString().toString()
        // Any nonzero byte reads as true, so the 1 written for a set flag comes back true and 0
        // comes back false.
        this.isSupport = `in`.readByte().toInt() != 0
        this.isManager = `in`.readByte().toInt() != 0
        this.isStockAdmin = `in`.readByte().toInt() != 0
        this.isPriceAdmin = `in`.readByte().toInt() != 0
        this.isEanAdmin = `in`.readByte().toInt() != 0
        this.isExpiryAdmin = `in`.readByte().toInt() != 0
        this.isReferenceAdmin = `in`.readByte().toInt() != 0
    }

    companion object {
        /**
         * Android finds the creator as a static field named CREATOR, which JvmField provides
         * instead of a companion getter.
         */
        @JvmField
        @Suppress("UNUSED")
        val CREATOR: Parcelable.Creator<UserAccount> = object : Parcelable.Creator<UserAccount> {
            override fun createFromParcel(`in`: Parcel): UserAccount {
                return UserAccount(`in`)
            }

            override fun newArray(size: Int): Array<UserAccount?> {
                return arrayOfNulls(size)
            }
        }
    }
}
