package com.qualadex.android.assistant

/**
 * Where a message stands: NEW when stored, POSTED once the assistant has acted on it, VIEWED once
 * the user has opened the backdrop on it.
 */
enum class MessageStatus { NEW, POSTED, VIEWED }
