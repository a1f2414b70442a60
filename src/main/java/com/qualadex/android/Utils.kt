package com.qualadex.android

import android.content.Context
import android.net.Uri

import com.qualadex.android.model.NavigationItemAsset

object Utils {

    private const val DEEPLINK_SCHEME = "qualadex"

    /**
     * Whether [uri] is one of the app's own deep links, such as qualadex://assistant.
     */
    fun isDeeplinkUri(uri: Uri?): Boolean = uri?.scheme == DEEPLINK_SCHEME

    /**
     * Gets the navigation item that a deep link names by its host, or null for any other link.
     */
    fun getNavigationItemAssetFromUri(context: Context, uri: Uri?): NavigationItemAsset? =
        uri?.host?.takeIf { isDeeplinkUri(uri) && it == NavigationItemAsset.ASSISTANT }?.let { NavigationItemAsset(it) }

}
