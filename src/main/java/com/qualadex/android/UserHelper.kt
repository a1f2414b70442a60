package com.qualadex.android

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user. Sign-in, which stores the active user, is not part of this app.
 */
object UserHelper {

    private const val KEY_ACTIVE_USER = "active_user"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("users", Context.MODE_PRIVATE)

    /**
     * Gets the id of the active user, or null when nobody is signed in.
     */
    fun getActiveUser(context: Context): String? = preferences(context).getString(KEY_ACTIVE_USER, null)

}
