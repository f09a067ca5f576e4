/*
 * Carries a server message (an optional server-side id, a header and a body) between Android
 * components as a Parcelable, with value equality over all three fields. writeToParcel and
 * createFromParcel must keep the same order: a flag int, the long only when the flag is 1, then
 * header, then message.
 */
package com.brisazo.data.message

import android.os.Parcel
import android.os.Parcelable

class SystemMessage(val serverSideId: Long?, val header: String?, val message: String?) :
    Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (serverSideId != null) {
            parcel.writeInt(1)
            parcel.writeLong(serverSideId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(header)
        parcel.writeString(message)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SystemMessage) return false
        return serverSideId == other.serverSideId && header == other.header && message == other.message
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable Long gives 0 for null, matching how the null strings are
        // treated below.
        var result = serverSideId.hashCode()
        result = 31 * result + (header?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SystemMessage(serverSideId=$serverSideId, header=$header, message=$message)"
    }

    /**
     * The companion must be named CREATOR so the Android framework finds it when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<SystemMessage> {
        override fun createFromParcel(parcel: Parcel): SystemMessage {
            // A leading flag tells whether the server-side id was written.
            return SystemMessage(
                if (parcel.readInt() != 0) parcel.readLong() else null,
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<SystemMessage?> {
            return arrayOfNulls(size)
        }
    }
}
