/*
 * Each test starts MainActivity and drives the assistant fragment through its views. It checks
 * results through three readers: messages from the view model's LiveData, listed from the
 * adapter's current list, and events from the Analytics log tag. The local HttpServer records each
 * request body in requests and replies with content, hint, title and one suggestion, all derived
 * from the prompt. settle joins the two clocks: it advances Robolectric's main looper while
 * sleeping for real, so the executor and request threads make progress.
 */
package com.qualadex.android.assistant

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualadex.android.FragmentFactory
import com.qualadex.android.MainActivity
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationItemAsset
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/**
 * Each job of the assistant, run from MainActivity as the app starts it. The assistant's server is
 * played by a small HTTP server on the assistant_url setting's port that answers from the request.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistantBackdropFragmentTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val requests = mutableListOf<JsonObject>()
    private lateinit var server: HttpServer
    private lateinit var activity: MainActivity

    /**
     * Looked up on every use, so it follows replacements made by FragmentFactory.setFragment in
     * the deep-link tests.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as AssistantBackdropFragment
    private val binding get() = fragment.binding
    /**
     * Gives the instance scoped to the current fragment, so a replaced fragment yields a different
     * view model.
     */
    private val viewModel get() = ViewModelProvider(fragment)[MessageViewModel::class.java]
    /**
     * Before the first refresh posts, the value is null; orEmpty reads that as no messages.
     */
    private val messages get() = viewModel.allMessagesLive.value.orEmpty()
    private val listed get() = (binding.recyclerView.adapter as MessageAdapter).currentList.map { it.content }
    /**
     * Analytics logs each event under this tag as the name, followed by the properties map's
     * toString, for example "ai_assistant_asked_question {value=Hi}".
     */
    private val events get() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Before
    fun startServer() {
        // The view model factory keeps the first test's Application, and each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // The port comes from assistant_url, so Assistant.askQuestion reaches this server without
        // any change to the app.
        server = HttpServer.create(InetSocketAddress("localhost", URL(context.getString(R.string.assistant_url)).port), 0)
        server.createContext("/") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader(), JsonObject::class.java).also { requests += it }
            val prompt = request["prompt"].asString
            // For prompt "Hi" the reply is content "Answer to Hi", hint "Hint for Hi", title "Hi"
            // and suggestions ["More on Hi"].
            val reply = """{"content":"Answer to $prompt","hint":"Hint for $prompt","title":"$prompt","suggestions":["More on $prompt"]}"""
            // A length of 0 selects chunked encoding, so the body can be of any size.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /** Runs the main thread, animations included, while background work finishes, until [done]. */
    private fun settle(done: () -> Boolean = { true }) {
        // Up to 200 rounds of 100 ms looper time and a 20 ms sleep each. The condition is checked
        // only from round eleven on, so even the default condition gives queued writes and reloads
        // time to finish. If done never holds, settle returns quietly and the next assertion
        // reports the failure.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (i >= 10 && done()) return
            Thread.sleep(20)
        }
    }

    private fun start() {
        // setup drives the activity through create, start, resume and visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the first refresh, which posts a list even when it is empty.
        settle { viewModel.allMessagesLive.value != null }
    }

    private fun ask(question: String, answered: Boolean = true) {
        // A sent question and its answer add two rows; answered false skips that wait.
        val count = listed.size
        binding.chatInputText.setText(question)
        // The send button is the TextInputLayout's end icon, found by Material's id.
        binding.chatInputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!.performClick()
        settle { !answered || listed.size == count + 2 }
    }

    private fun insert(message: MessageData) {
        viewModel.insert(message)
        // Waits until the newest row has left NEW, the sign that the fragment has acted on it.
        settle { messages.isNotEmpty() && messages.last().status != MessageStatus.NEW }
    }

    /**
     * Takes the last shown dialog whose positive button has this text, so the newest dialog wins.
     * It throws if no such dialog was shown.
     */
    private fun clickDialogButton(text: String) = ShadowDialog.getShownDialogs()
        .map { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE) }.last { it.text == text }.performClick()

    private fun texts(view: View) = (view as ViewGroup).children.map { (it as TextView).text.toString() }.toList()

    /**
     * Read as [actions, hint]: [VISIBLE, GONE] means open and [GONE, VISIBLE] means closed.
     */
    private fun openedViews() = listOf(binding.actionsHolder.visibility, binding.hintHolder.visibility)

    @Test
    fun startGreetsClosedAndByFirstName() {
        start()
        assertEquals("Hello!", binding.hint.text.toString())
        assertEquals(listOf(View.GONE, View.VISIBLE), openedViews())

        // active_user names the id "u1", and the JSON stored under that id is what
        // AssetHelper.loadUser parses. The second start builds a new activity that reads it.
        UserHelper.preferences(context).edit().putString("active_user", "u1").putString("u1", """{"firstName":"Ada"}""").commit()
        start()
        assertEquals("Hello, Ada!", binding.hint.text.toString())
    }

    @Test
    fun headerOpensAndClosesTheBackdrop() {
        start()
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Welcome"))
        binding.backdropHeader.performClick()
        // Opening the backdrop is expected to mark the last message VIEWED.
        settle { messages.last().status == MessageStatus.VIEWED }
        assertEquals(listOf(View.VISIBLE, View.GONE), openedViews())
        // With no context asset, these shortcuts come from assistant_config.json, which
        // MainActivity loads.
        assertEquals(listOf("What can you do?", "Study plan"), texts(binding.shortcuts))
        assertTrue("ai_assistant_chat_opened" in events)

        binding.backdropHeader.performClick()
        settle()
        assertEquals(listOf(View.GONE, View.VISIBLE), openedViews())
        assertEquals(0, binding.shortcuts.childCount)
        assertTrue("ai_assistant_chat_closed" in events)
    }

    @Test
    fun sendAsksTheQuestionAndListsTheAnswer() {
        start()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first, so the later check proves that sending hides it.
        imm.showSoftInput(binding.chatInputText, 0)
        ask("What is a cell?")
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertEquals("", binding.chatInputText.text.toString())
        assertEquals(listOf("What is a cell?", "Answer to What is a cell?"), listed)
        assertEquals("Hint for What is a cell?", binding.hint.text.toString())
        assertEquals(listOf("More on What is a cell?"), texts(binding.lastResponseSuggestions))
        assertTrue("ai_assistant_asked_question {value=What is a cell?}" in events)
    }

    @Test
    fun blankInputOrAFailedAnswerListsNothing() {
        start()
        // A blank question sends no request and lists nothing.
        ask("   ", answered = false)
        assertTrue(requests.isEmpty() && listed.isEmpty())

        // With the server stopped, the request fails, askQuestion calls back with null, and the
        // test expects a toast and no stored rows.
        server.stop(0)
        ask("Anyone there?", answered = false)
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast())
        assertTrue(messages.isEmpty())
    }

    @Test
    fun sendIconIsDimmedWhileTheInputIsEmpty() {
        start()
        val icon = binding.chatInputLayout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!
        fun alpha() = Bitmap.createBitmap(icon.width, icon.height, Bitmap.Config.ARGB_8888)
            .also { icon.draw(Canvas(it)) }
            .getPixel(icon.width / 2, icon.height / 2) ushr 24
        val empty = alpha()
        binding.chatInputText.setText("a")
        val filled = alpha()
        binding.chatInputText.setText("")
        // The message shows both alphas. The last call checks that clearing the input dims the
        // icon again.
        assertTrue("$empty < $filled", empty < filled && alpha() == empty)
    }

    @Test
    fun shortcutsFollowTheContextAndAskTheirPrompt() {
        start()
        // Shortcuts are picked when the backdrop opens, so the context is set before the click.
        activity.contextAsset = FlashcardAsset()
        binding.backdropHeader.performClick()
        settle()
        assertEquals(listOf("Give me a hint", "Explain the question"), texts(binding.shortcuts))
        // Closes the backdrop, so the next click opens it with the new context.
        binding.backdropHeader.performClick()

        activity.contextAsset = FlashcardAsset(FlashcardAsset.FlashcardState(correct = false))
        binding.backdropHeader.performClick()
        settle()
        assertEquals(listOf("Explain the answer", "Similar question"), texts(binding.shortcuts))

        binding.shortcuts.getChildAt(0).performClick()
        settle { listed.size == 2 }
        assertEquals("Explain the answer", listed.first())
        val request = requests.single()
        assertEquals("Explain why this answer is right", request["prompt"].asString)
        assertEquals("Keep it under three sentences", request["instructions"].asString)
        // Gson serializes the context asset with its kind field, which is what the server
        // receives.
        assertEquals("flashcard", request["context"].asJsonObject["kind"].asString)
        assertTrue("ai_assistant_selected_shortcut {value=Explain the answer}" in events)
    }

    @Test
    fun invalidShortcutsGetNoView() {
        start()
        // Assistant.config is process-wide. Each later start's onCreate reloads it from
        // assistant_config.json, so this replacement does not carry into other tests.
        Assistant.config = Assistant.Config(mapOf("home" to listOf(
            Assistant.Shortcut("Valid", "Prompt"), Assistant.Shortcut("No prompt"), Assistant.Shortcut(prompt = "No name"))))
        // Gives a fresh fragment, so the replaced config is the one used when the backdrop opens.
        FragmentFactory.setFragment(activity, NavigationItemAsset(NavigationItemAsset.ASSISTANT))
        settle()
        binding.backdropHeader.performClick()
        settle()
        assertEquals(listOf("Valid"), texts(binding.shortcuts))
    }

    @Test
    fun suggestionPillIsAsked() {
        start()
        ask("Photosynthesis")
        binding.lastResponseSuggestions.getChildAt(0).performClick()
        settle { listed.size == 4 }
        // The second request's prompt is the suggestion text taken from the first answer.
        assertEquals(listOf("Photosynthesis", "More on Photosynthesis"), requests.map { it["prompt"].asString })
        // Rows 0 and 1 are the first exchange, so index 2 is the second question.
        assertEquals("More on Photosynthesis", listed[2])
        assertTrue("ai_assistant_selected_response_suggestion {value=More on Photosynthesis}" in events)
    }

    @Test
    fun votesThankTheUser() {
        start()
        // Votes act at once: a toast and an event, with no background work to settle.
        binding.actionVoteUp.performClick()
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast())
        binding.actionVoteDown.performClick()
        assertEquals(listOf("ai_assistant_feedback_positive", "ai_assistant_feedback_negative"), events)
    }

    @Test
    fun clearRemovesAllMessages() {
        start()
        ask("Hi")
        binding.actionClear.performClick()
        settle()
        assertTrue(listed.isEmpty() && messages.isEmpty())
        // With the chat cleared, the hint falls back to the plain greeting.
        assertEquals("Hello!", binding.hint.text.toString())
        assertTrue("ai_assistant_cleared_history" in events)
    }

    @Test
    fun deepLinkOpensItsScreenOnce() {
        start()
        val first = fragment
        // An assistant action with the app's own scheme is expected to replace the fragment during
        // insert's settle and mark the row acted.
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Open it", action = "qualadex://assistant"))
        val second = fragment
        assertNotSame(first, second)
        assertTrue(messages.single().acted)
        settle()
        // Because the row is now acted, the new fragment does not follow the link again, and only
        // one open event is logged.
        assertSame(second, fragment)
        assertEquals(1, events.count { it.startsWith("ai_assistant_opened_event_action") })
    }

    @Test
    fun inAppDeepLinkOpensFromTheDialogAndOtherLinksAreIgnored() {
        start()
        val first = fragment
        // A link with another scheme is neither followed nor marked acted.
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Other", action = "https://example.com"))
        assertSame(first, fragment)
        assertFalse(messages.single().acted)

        // With show_in_app_message set, the row is marked acted but a dialog is shown instead of
        // navigating.
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Go", action = "qualadex://assistant", show_in_app_message = true))
        assertSame(first, fragment)
        assertTrue(messages.last().acted)
        clickDialogButton("Let's go")
        settle()
        assertNotSame(first, fragment)
        assertTrue(events.any { it.startsWith("ai_assistant_created_in_app_message") })
    }

    @Test
    fun newMessagesArePosted() {
        start()
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Streak", hint = "Seven days", event_name = "streak"))
        assertEquals(MessageStatus.POSTED, messages.single().status)
        assertTrue("ai_assistant_viewed_event_message_posted" in events.last())

        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Forced", force_open = true))
        assertEquals(listOf(View.VISIBLE, View.GONE), openedViews())
        assertEquals(MessageStatus.VIEWED, messages.last().status)
    }

    @Test
    fun inAppMessageShowsTheBackdropAndCancelsItsNotification() {
        start()
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        val notification = Notification.Builder(context, "assistant").setSmallIcon(android.R.drawable.ic_dialog_info).build()
        // Two notifications with ids 7 and 8; a message's config_id selects which one is
        // cancelled.
        notifications.notify(7, notification)
        notifications.notify(8, notification)

        insert(MessageData(user = MessageData.User.ASSISTANT, content = "Untracked", show_in_app_message = true))
        // Without a config_id, no notification is cancelled.
        assertEquals(2, shadowOf(notifications).size())
        insert(MessageData(user = MessageData.User.ASSISTANT, content = "New deck", title = "Deck", show_in_app_message = true, config_id = 7))
        // config_id 7 cancels only notification 7.
        assertEquals(listOf(8), shadowOf(notifications).activeNotifications.map { it.id })

        clickDialogButton("Show me")
        settle()
        assertEquals(listOf(View.VISIBLE, View.GONE), openedViews())
        // The event carries the message's title and config_id.
        assertTrue("ai_assistant_viewed_in_app_message {title=Deck, id=7}" in events)
    }

    @Test
    fun chatIsKeptOnTheDevice() {
        start()
        ask("Remember me")
        // The second activity gets a new view model, which reads the same messages.db and so lists
        // the earlier exchange.
        start()
        assertEquals(listOf("Remember me", "Answer to Remember me"), listed)
    }

}
