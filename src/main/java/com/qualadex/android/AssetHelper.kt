package com.qualadex.android

import android.content.Context

import com.google.gson.Gson
import com.qualadex.android.model.UserAsset

/**
 * Loads assets stored on the device.
 */
object AssetHelper {

    /**
     * Gets the [UserAsset] stored as JSON under the user's id, or null when there is none.
     */
    fun loadUser(context: Context, id: String?): UserAsset? {
        val json = id?.let { UserHelper.preferences(context).getString(it, null) } ?: return null
        return Gson().fromJson(json, UserAsset::class.java)
    }

}
