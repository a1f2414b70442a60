package com.qualadex.android.assistant

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.google.gson.Gson
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.model.Asset

import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

/**
 * The AI assistant: its shortcuts and the client of its server.
 */
object Assistant {

    /** Set by MainActivity at start from assets/assistant_config.json. */
    var config: Config? = null

    private val gson = Gson()

    class Config(val shortcuts: Map<String, List<Shortcut>> = emptyMap())

    class Shortcut(val name: String? = null, val prompt: String? = null, val instructions: String? = null) {
        fun isValid() = !name.isNullOrBlank() && !prompt.isNullOrBlank()
    }

    class Response(
        val content: String? = null,
        val hint: String? = null,
        val title: String? = null,
        val suggestions: List<String>? = null
    ) {
        fun isValid() = !content.isNullOrBlank()
    }

    /**
     * POSTs the prompt, its instructions and the context asset to the server named by the
     * assistant_url setting, off the main thread. [callback] runs on the main thread with the
     * server's [Response], or with null on any failure.
     */
    fun askQuestion(context: Context, contextAsset: Asset?, prompt: String, instructions: String?, callback: (Response?) -> Unit) {

        // Build request
        val url = URL(context.getString(R.string.assistant_url))
        val request = gson.toJson(mapOf("prompt" to prompt, "instructions" to instructions, "context" to contextAsset))

        thread {

            // Post request and parse reply
            val response = try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(request.toByteArray()) }
                connection.inputStream.reader().use { gson.fromJson(it, Response::class.java) }
            } catch (e: Exception) {
                Debug.v("Assistant request failed: %s", e)
                null
            }

            // Hand response to the main thread
            Handler(Looper.getMainLooper()).post { callback(response) }

        }

    }

}
