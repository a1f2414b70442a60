package com.qualadex.android.model

/**
 * The base of every asset. [kind] names what it is, also for the assistant's server.
 */
open class Asset(val kind: String)
