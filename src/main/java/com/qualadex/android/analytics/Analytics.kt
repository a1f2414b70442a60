package com.qualadex.android.analytics

import android.content.Context
import android.util.Log

/**
 * Records analytics events by logging them; the analytics service itself is not part of this app.
 */
object Analytics {

    private const val TAG = "Analytics"

    fun trackEvent(context: Context, name: String, properties: Map<String, String?>? = null) {
        Log.i(TAG, if (properties == null) name else "$name $properties")
    }

}
