package com.qualadex.android

import android.util.Log

/**
 * Verbose logging that names the calling method.
 */
object Debug {

    private const val TAG = "Qualadex"

    /**
     * Logs the caller's method name, followed by [format] filled with [args] when one is given.
     */
    fun v(format: String = "", vararg args: Any?) {

        // The first frame outside this object is the caller
        val caller = Throwable().stackTrace.first { it.className != Debug::class.java.name }.methodName

        Log.v(TAG, if (format.isEmpty()) caller else "$caller: ${String.format(format, *args)}")

    }

}
