package com.qualadex.android.assistant

/**
 * One chat message: a row of the messages table and an item of the chat list.
 */
data class MessageData(
    val id: Long = 0,
    val user: User = User.USER,
    val content: String? = null,
    val hint: String? = null,
    val title: String? = null,
    val suggestions: List<String>? = null,
    val action: String? = null,
    val acted: Boolean = false,
    val show_in_app_message: Boolean = false,
    val event_name: String? = null,
    val config_id: Int? = null,
    val force_open: Boolean = false,
    val status: MessageStatus = MessageStatus.NEW,
) {

    enum class User { USER, ASSISTANT }

}
