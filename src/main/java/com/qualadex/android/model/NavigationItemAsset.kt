/*
 * Lets a screen name travel through a Parcel, for example in fragment arguments. writeToParcel
 * writes only id, and CREATOR rebuilds the asset from that one string, so kind always comes back
 * as the constructor's fixed value.
 */
package com.qualadex.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A screen of the app, named by [id].
 */
class NavigationItemAsset(val id: String) : Asset("navigation_item"), Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(id)

    companion object {

        const val ASSISTANT = "assistant"

        @JvmField
        val CREATOR = object : Parcelable.Creator<NavigationItemAsset> {
            // writeToParcel always writes the non-null id, so the !! holds for parcels this class
            // wrote.
            override fun createFromParcel(source: Parcel) = NavigationItemAsset(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<NavigationItemAsset>(size)
        }

    }

}
