package com.qualadex.android.model

/**
 * A user, as stored by sign-in.
 */
class UserAsset(val firstName: String? = null) : Asset("user")
