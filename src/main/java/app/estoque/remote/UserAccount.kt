package app.estoque.remote

import android.os.Parcel
import android.os.Parcelable

class UserAccount : Parcelable {

    val code: Int
    var name: String
    val isAdmin: Boolean
    var isActive: Boolean = false
    var isCanSell: Boolean = false
    var isCanEdit: Boolean = false
    var isCanDelete: Boolean = false
    var isCanView: Boolean = false
    var isCanExport: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Accounts are equal by code alone, so two copies with different names or permissions still
     * count as the same account.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false
        val g = o as UserAccount?
        return this.code == g!!.code
    }

    override fun hashCode(): Int {
        return code
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each flag is written as one byte, 1 or 0, in a fixed order. The Parcel constructor reads
        // the same nine fields in the same order, so adding a field means changing both places.
        dest.writeInt(code)
        dest.writeString(name)
        dest.writeByte((if (isAdmin) 1 else 0).toByte())
        dest.writeByte((if (isActive) 1 else 0).toByte())
        dest.writeByte((if (isCanSell) 1 else 0).toByte())
        dest.writeByte((if (isCanEdit) 1 else 0).toByte())
        dest.writeByte((if (isCanDelete) 1 else 0).toByte())
        dest.writeByte((if (isCanView) 1 else 0).toByte())
        dest.writeByte((if (isCanExport) 1 else 0).toByte())
    }

    constructor(code: Int, name: String, isAdmin: Boolean, isActive: Boolean, isCanSell: Boolean, isCanEdit: Boolean, isCanDelete: Boolean, isCanView: Boolean, isCanExport: Boolean) {
        this.code = code
        this.name = name
        this.isAdmin = isAdmin
        this.isActive = isActive
        this.isCanSell = isCanSell
        this.isCanEdit = isCanEdit
        this.isCanDelete = isCanDelete
        this.isCanView = isCanView
        this.isCanExport = isCanExport
    }

    constructor(`in`: Parcel) {
        this.code = `in`.readInt()
        this.name = `in`.readString().toString()
        // Any nonzero byte reads as true. A mismatch in field order would silently swap
        // permissions rather than fail.
        this.isAdmin = `in`.readByte().toInt() != 0
        this.isActive = `in`.readByte().toInt() != 0
        this.isCanSell = `in`.readByte().toInt() != 0
        this.isCanEdit = `in`.readByte().toInt() != 0
        this.isCanDelete = `in`.readByte().toInt() != 0
        this.isCanView = `in`.readByte().toInt() != 0
        this.isCanExport = `in`.readByte().toInt() != 0
    }

    companion object {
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
