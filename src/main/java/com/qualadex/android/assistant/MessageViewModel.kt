/*
 * Each write becomes a task on the shared executor that runs its SQL and then notifies
 * MESSAGES_URI. Every instance's ContentObserver hears that on the main thread and queues refresh,
 * which reads all rows ordered by id and posts them to allMessages. Because refresh is queued
 * behind the write on the same single thread, a reload always sees the write that caused it. Rows
 * map to MessageData through toContentValues and toMessageData: enums are stored by name, booleans
 * as integers and suggestions as a JSON array text.
 */
package com.qualadex.android.assistant

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import java.util.concurrent.Executors

/**
 * The chat messages, kept in an SQLite table on the device. Writes run in order on one background
 * thread shared by all instances, so they complete even when the fragment that asked is gone, and
 * every instance reloads its list after each write.
 */
class MessageViewModel(application: Application) : AndroidViewModel(application) {

    private val database = Database(application)
    private val resolver = application.contentResolver
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on mainHandler, so onChange runs on the main thread; refresh then moves the query back
     * onto the executor.
     */
    private val observer = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    private val allMessages = MutableLiveData<List<MessageData>>()

    /** All messages, oldest first. */
    val allMessagesLive: LiveData<List<MessageData>> = allMessages

    init {
        // With notifyForDescendants false, only changes to exactly MESSAGES_URI reach this
        // observer.
        resolver.registerContentObserver(MESSAGES_URI, false, observer)
        // This is the first load. Until it posts, allMessagesLive holds null rather than an empty
        // list.
        refresh()
    }

    override fun onCleared() {
        resolver.unregisterContentObserver(observer)
        // Queued rather than called directly, so writes already waiting on the executor still find
        // this instance's helper open.
        executor.execute { database.close() }
    }

    /**
     * Stores [messageData]; [callback] gets its new id on the main thread.
     */
    fun insert(messageData: MessageData, callback: ((Long) -> Unit)? = null) = write { db ->
        val id = db.insert(TABLE, null, messageData.toContentValues())
        // SQLiteDatabase.insert returns -1 when the row fails. The callback is posted before write
        // sends its notification, so it can run before the list that holds the new row is
        // reloaded.
        callback?.let { mainHandler.post { it(id) } }
    }

    fun deleteById(id: Long) = write { it.delete(TABLE, "id = ?", arrayOf(id.toString())) }

    fun updateMessageStatus(id: Long, status: MessageStatus) = update(id, ContentValues().apply { put("status", status.name) })

    fun markMessageAsActed(id: Long) = update(id, ContentValues().apply { put("acted", true) })

    fun clearAllMessages() = write { it.delete(TABLE, null, null) }

    /**
     * An id that matches no row updates nothing, but write still sends its change notification.
     */
    private fun update(id: Long, values: ContentValues) = write { it.update(TABLE, values, "id = ?", arrayOf(id.toString())) }

    private fun write(block: (SQLiteDatabase) -> Unit) = executor.execute {
        block(database.writableDatabase)
        // Sent after every write, even one that changed no rows, so all instances reload.
        resolver.notifyChange(MESSAGES_URI, null)
    }

    private fun refresh() = executor.execute {
        // Ordering by the AUTOINCREMENT id gives oldest first. The use block closes the cursor
        // once the list is built.
        database.readableDatabase.query(TABLE, null, null, null, null, null, "id").use { cursor ->
            allMessages.postValue(generateSequence { if (cursor.moveToNext()) cursor.toMessageData() else null }.toList())
        }
    }

    private fun MessageData.toContentValues() = ContentValues().apply {
        put("user", user.name)
        put("content", content)
        put("hint", hint)
        put("title", title)
        // Stored as a JSON array string, for example ["a","b"]. A null list stays a null column.
        put("suggestions", suggestions?.let { gson.toJson(it) })
        put("action", action)
        // Boolean values are stored as INTEGER 1 or 0 and read back by flag in toMessageData.
        put("acted", acted)
        put("show_in_app_message", show_in_app_message)
        put("event_name", event_name)
        put("config_id", config_id)
        put("force_open", force_open)
        put("status", status.name)
    }

    /**
     * Column names must match the schema in Database.onCreate. getColumnIndexOrThrow throws for a
     * missing column, and valueOf throws for a user or status text that names no enum constant.
     * config_id is read as text and parsed, so a stored 7 comes back as "7" and then 7.
     */
    private fun Cursor.toMessageData(): MessageData {
        fun string(column: String): String? = getString(getColumnIndexOrThrow(column))
        fun flag(column: String) = getInt(getColumnIndexOrThrow(column)) != 0
        return MessageData(
            id = getLong(getColumnIndexOrThrow("id")),
            user = MessageData.User.valueOf(string("user")!!),
            content = string("content"),
            hint = string("hint"),
            title = string("title"),
            suggestions = string("suggestions")?.let { gson.fromJson(it, Array<String>::class.java).toList() },
            action = string("action"),
            acted = flag("acted"),
            show_in_app_message = flag("show_in_app_message"),
            event_name = string("event_name"),
            config_id = string("config_id")?.toInt(),
            force_open = flag("force_open"),
            status = MessageStatus.valueOf(string("status")!!),
        )
    }

    private class Database(context: Context) : SQLiteOpenHelper(context, "messages.db", null, 1) {

        /**
         * Each column name here is one that toContentValues writes and toMessageData reads. The
         * NOT NULL columns are the ones toMessageData reads with !! or as flags.
         */
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT NOT NULL, content TEXT, " +
                "hint TEXT, title TEXT, suggestions TEXT, action TEXT, acted INTEGER NOT NULL, " +
                "show_in_app_message INTEGER NOT NULL, event_name TEXT, config_id INTEGER, " +
                "force_open INTEGER NOT NULL, status TEXT NOT NULL)"
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    }

    companion object {
        private const val TABLE = "messages"
        /**
         * This URI only keys change notifications between instances.
         */
        private val MESSAGES_URI: Uri = Uri.parse("content://com.qualadex.android/messages")
        /**
         * One thread for the whole process, so writes and reloads from every instance run one at a
         * time in submission order.
         */
        private val executor = Executors.newSingleThreadExecutor()
        private val gson = Gson()
    }

}
