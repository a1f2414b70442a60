package com.qualadex.android.assistant

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.animation.doOnEnd
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.databinding.FragmentBackdropBinding
import com.qualadex.android.dialog.CustomDialogFragment
import com.qualadex.android.fragment.BaseBindingFragment
import com.qualadex.android.model.Asset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.model.NavigationItemAsset

/**
 * A [Fragment] that shows the assistant chat in an animatable backdrop.
 */
class AssistantBackdropFragment : BaseBindingFragment<FragmentBackdropBinding>(FragmentBackdropBinding::inflate) {

    private lateinit var config: Assistant.Config

    private lateinit var adapter: MessageAdapter
    private val viewModel: MessageViewModel by viewModels()
    private val animationDuration = 300L
    private val animationDistance = 60f  // vertical distance for slide animation
    private var backdropListener: BackdropListener? = null
    private var isOpened: Boolean = false

    /**
     * Cross-fades a TextView to new text. A temporary TextView is added to the same parent and
     * slides in from above while the original slides down and fades out. When the animation ends,
     * the original takes the new text and its position and alpha are reset, and the temporary view
     * is removed.
     */
    private fun animateTextChange(textView: TextView, newText: String) {

        // Exit early if text is the same
        if (textView.text == newText) return

        // Create a new TextView to animate in the new text
        val newTextView = TextView(textView.context).apply {

            // Configure properties
            text = newText
            // The same LayoutParams object is assigned, not a copy, so both views share one params
            // instance while the temporary view is in the parent.
            layoutParams = textView.layoutParams
            setTextColor(textView.currentTextColor)
            // The textSize getter returns pixels but the setter takes sp, so the value is divided
            // by density to convert it back. For example, 48px at density 3 is set as 16.
            textSize = textView.textSize / textView.resources.displayMetrics.density
            typeface = textView.typeface
            gravity = textView.gravity

            // Set initial state for animation
            y = -animationDistance
            // Starts transparent so the temporary view does not show at full opacity before the
            // animator's first frame.
            alpha = 0f

            // Copy all text-related attributes
            copyTextAppearance(textView, this)

        }

        // Add the new TextView to the parent ViewGroup
        val parent = textView.parent as ViewGroup
        // The temporary view must be in the hierarchy before the animators start, or it is never
        // drawn.
        parent.addView(newTextView)

        // Set up animations:
        // - Original view slides down and fades out
        // - New view slides in from top and fades in
        val slideOut = ObjectAnimator.ofFloat(textView, View.TRANSLATION_Y, 0f, animationDistance)
        val fadeOut = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, 0f)
        val slideIn = ObjectAnimator.ofFloat(newTextView, View.TRANSLATION_Y, -animationDistance, 0f)
        val fadeIn = ObjectAnimator.ofFloat(newTextView, View.ALPHA, 0f, 1f)

        // Run all animations simultaneously
        AnimatorSet().apply {

            // Configure timing
            playTogether(slideOut, fadeOut, slideIn, fadeIn)
            duration = animationDuration

            // Clean up after animations
            doOnEnd {
                // The original view takes the new text only after the animation. Until then it
                // keeps fading out the old text.
                textView.text = newText
                textView.translationY = 0f
                textView.alpha = 1f
                // Removing the temporary view leaves the parent with the same children as before
                // the call.
                parent.removeView(newTextView)
            }

            // Play animations
            start()

        }

    }

    private fun copyTextAppearance(source: TextView, target: TextView) {

        target.apply {

            // Typography and color
            setTextColor(source.currentTextColor)
            // Passes the source style explicitly so bold or italic carries over along with the
            // typeface.
            setTypeface(source.typeface, source.typeface.style)
            textSize = source.textSize / source.resources.displayMetrics.density
            letterSpacing = source.letterSpacing

            // Spacing and positioning
            setLineSpacing(source.lineSpacingExtra, source.lineSpacingMultiplier)

            // Layout and behavior
            maxLines = source.maxLines
            ellipsize = source.ellipsize
            textAlignment = source.textAlignment

            // Padding
            setPadding(
                source.paddingLeft,
                source.paddingTop,
                source.paddingRight,
                source.paddingBottom
            )

        }

    }

    /**
     * Fades a [View] in.
     */
    private fun fadeViewIn(view: View) {

        // Exit early if view is already visible and not fading, as a fade-out would still hide it
        if (view.visibility == View.VISIBLE && view.animation == null) return

        // Make view visible
        view.visibility = View.VISIBLE

        // Configure fade in animation
        val animation = AlphaAnimation(0f, 1f).apply {

            // Set animation properties
            duration = animationDuration
            // fillAfter holds the end alpha until onAnimationEnd clears the animation, so the view
            // does not blink back to its pre-animation state.
            fillAfter = true

            // Add listener to clean up after animation
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // Clearing ends the fillAfter hold. The view's own alpha property is untouched
                    // and stays as it was before the animation.
                    view.clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })

        }

        // Start the animation
        view.startAnimation(animation)

    }

    /**
     * Fades a [View] out.
     */
    private fun fadeViewOut(view: View) {

        // Exit early if view is already gone
        if (view.visibility == View.GONE) return

        // Configure fade out animation
        val animation = AlphaAnimation(1f, 0f).apply {
            duration = animationDuration
            fillAfter = true
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // GONE is set only after the fade, so the view keeps its space while fading.
                    // The GONE early exit in this method does not apply during the fade, because
                    // visibility is still the old value until the animation ends.
                    view.visibility = View.GONE
                    view.clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }

        // Start the animation
        view.startAnimation(animation)

    }

    private fun removeShortcuts() {

        // Trace
        Debug.v()

        // Remove all shortcut views
        binding.shortcuts.removeAllViews()

    }

    private fun scrollToBottom() {

        // Trace
        Debug.v()

        // Listen for layout changes
        binding.recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

            // Triggered when view layout changes
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {

                // Do the actual scroll, then remove listener
                if (bottom > oldBottom) {
                    // Scrolls only when the list grew taller. A layout change that shrinks it or
                    // keeps the same height does not scroll.
                    binding.backdropContentScrollView.fullScroll(View.FOCUS_DOWN)
                }
                // The listener removes itself on the first layout change, whether or not it
                // scrolled, so it fires at most once per call.
                binding.recyclerView.removeOnLayoutChangeListener(this)

            }

        })

        // Post scroll action to UI thread
        binding.backdropContentScrollView.post {
            // Also scrolls on the next frame, in case no layout change follows.
            binding.backdropContentScrollView.fullScroll(View.FOCUS_DOWN)
        }

    }

    /**
     * Puts the top of the newest message at the top of the scroll view. The outer post lets the
     * adapter apply a freshly submitted list before counting items. The inner post lets the
     * RecyclerView lay out after scrollToPosition, so the view can be found.
     */
    private fun scrollToLastMessage() {

        // Trace
        Debug.v()

        // Post layout ready action
        binding.recyclerView.post {

            // Ensure we have items
            if (adapter.itemCount == 0) {
                return@post
            }

            // Get last position
            val lastPosition = adapter.itemCount - 1

            // Scroll RecyclerView to position last message
            binding.recyclerView.scrollToPosition(lastPosition)

            // Handle post-layout actions
            binding.recyclerView.post {

                // Get last positioned view
                val layoutManager = binding.recyclerView.layoutManager
                // Returns null if that position has not been laid out, which leads to the fallback
                // below.
                val lastView = layoutManager?.findViewByPosition(lastPosition)
                if (lastView != null) {

                    // Calculate the offset to get the message to the top
                    val location = IntArray(2)
                    lastView.getLocationOnScreen(location)
                    val containerLocation = IntArray(2)
                    binding.backdropContentScrollView.getLocationOnScreen(containerLocation)

                    // Scroll ScrollView to position the last message at top of visible area
                    val scrollY = location[1] - containerLocation[1]
                    binding.backdropContentScrollView.smoothScrollBy(0, scrollY)

                    // Trace
                    Debug.v("Scrolled to position last message at top of screen")

                } else {

                    // Fallback to just scrolling to show the last message
                    binding.backdropContentScrollView.smoothScrollTo(0, binding.recyclerView.top)
                    Debug.v("Could not find last message view, scrolled to recycler view top instead")

                }

            }

        }

    }

    /**
     * A null or empty hint shows a greeting: the user's first name when one is stored and not
     * empty, otherwise the plain hello string.
     */
    private fun setHint(hint: String? = null) {

        // Trace
        Debug.v()

        // Text to animate in
        var textToSet: String? = null

        // Use the given hint, otherwise greet the user
        if (!hint.isNullOrEmpty()) {

            // Use hint for textToSet
            textToSet = hint

        } else {

            // Get user asset
            val activeUserId = UserHelper.getActiveUser(activityContext)
            val userAsset = AssetHelper.loadUser(activityContext, activeUserId)
            val firstName = userAsset?.firstName?.takeIf { it.isNotEmpty() }

            // Set text
            textToSet = firstName?.let {
                getString(R.string.assistant_hello_x, it)
            } ?: getString(R.string.assistant_hello)

        }

        // Animate text change
        animateTextChange(binding.hint, textToSet)

    }

    /**
     * Rebuilds the suggestion pills under the last response. A null or empty list removes all
     * pills and hides the container.
     */
    private fun setupLastResponseSuggestions(suggestions: List<String>?) {

        // Trace
        Debug.v("Setting last response suggestions: %s", suggestions)

        // Clear prior to adding to prevent duplicates
        binding.lastResponseSuggestions.removeAllViews()

        // Ensure we have suggestions
        if (suggestions.isNullOrEmpty()) {

            // Hide suggestions
            binding.lastResponseSuggestions.visibility = View.GONE

            // Outta here
            return

        }

        // Add each suggestion as a "pill" next to each other with spacing
        suggestions.forEach { suggestion ->

            // Inflate suggestion view from XML
            val suggestionView = layoutInflater.inflate(
                R.layout.assistant_last_response_suggestion_textview,
                binding.lastResponseSuggestions,
                false
            ) as TextView

            suggestionView.text = suggestion

            // Add click listener
            suggestionView.setOnClickListener {

                // Submit text (without dismissing keyboard)
                submitText(suggestion, suggestion)

                // Scroll to bottom
                scrollToBottom()

                // Track analytics
                Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_selected_response_suggestion), hashMapOf(
                    getString(R.string.property_value) to suggestion
                ))

            }

            // Add view to layout
            binding.lastResponseSuggestions.addView(suggestionView)

        }

        // Ensure visibility
        binding.lastResponseSuggestions.visibility = View.VISIBLE

    }

    /**
     * Chooses shortcuts by context. A flashcard with a non-null correct state uses "rationale", a
     * flashcard without one uses "question", and anything else, including no listener, uses
     * "home".
     */
    private fun setupSuggestions() {

        // Trace
        Debug.v()

        // Get context asset
        val contextAsset = backdropListener?.getContextAsset()

        // Trace
        Debug.v("contextAsset: %s", contextAsset)

        // Determine context key
        val contextKey = if (contextAsset is FlashcardAsset) {
            if (contextAsset.flashcardState?.correct != null) {
                "rationale"
            } else {
                "question"
            }
        } else {
            "home"
        }

        // Trace
        Debug.v("Context key: %s", contextKey)

        // Clear prior to adding to prevent duplicates
        binding.shortcuts.removeAllViews()

        // Get shortcuts for context
        val shortcuts = getShortcutsForContext(contextKey)

        // Trace
        Debug.v("Shortcuts: %s", shortcuts)

        // Create suggestion views
        shortcuts.forEach { shortcut ->

            // Ensure shortcut is valid
            if (!shortcut.isValid()) {
                // Shortcuts that fail isValid() are skipped without a view.
                return@forEach
            }

            // Inflate view from XML with shortcut text
            val shortcutView = layoutInflater.inflate(
                R.layout.assistant_shortcut_textview,
                binding.shortcuts,
                false
            ) as TextView

            // Configure suggestion view with consistent layout parameters
            shortcutView.apply {

                text = shortcut.name

                // Add click listener
                setOnClickListener {

                    submitText(
                        displayText = shortcut.name!!,
                        prompt = shortcut.prompt!!,
                        instructions = shortcut.instructions
                    )

                    // Scroll to bottom
                    scrollToBottom()

                    // Track analytics
                    Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_selected_shortcut), hashMapOf(
                        getString(R.string.property_value) to shortcut.name
                    ))

                }

                // Starts GONE because fadeViewIn returns early for VISIBLE views. Without this the
                // fade-in would never run.
                visibility = View.GONE

            }

            // Add view to layout
            binding.shortcuts.addView(shortcutView)

            // Fade in the view as it is added
            fadeViewIn(shortcutView)

        }

    }

    /**
     * Inserts the user message first. The assistant is asked only once the insert callback
     * supplies its id. A null or invalid response deletes that message by id and shows a toast.
     * The question is tracked right away, before any response arrives.
     */
    private fun submitText(
        displayText: String,
        prompt: String,
        instructions: String? = null
    ) {

        // Trace
        Debug.v()

        // Get context asset
        val contextAsset = backdropListener?.getContextAsset()

        // Trace
        Debug.v("contextAsset: %s", contextAsset)

        // Create a new user message data
        val messageData = MessageData(
            user = MessageData.User.USER,
            content = displayText
        )

        // Add user message to list
        viewModel.insert(messageData) { messageId ->

            // Call assistant
            Assistant.askQuestion(
                activityContext.applicationContext,
                contextAsset,
                prompt,
                instructions
            ) { response ->

                // Trace
                Debug.v("Assistant response received")

                // Ensure response is valid
                if (response?.isValid() == true) {

                    // Trace
                    Debug.v("Response is valid")

                    // Create a new assistant message data
                    val messageData = MessageData(
                        user = MessageData.User.ASSISTANT,
                        content = response.content,
                        hint = response.hint,
                        title = response.title,
                        suggestions = response.suggestions,
                    )

                    // Add response to list
                    viewModel.insert(messageData)

                } else {

                    // Trace
                    Debug.v("Response is not valid")

                    // Remove message that caused error
                    viewModel.deleteById(messageId)

                    // Show error message
                    Toast.makeText(activityContext, activityContext.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()

                }

            }

        }

        // Track analytics
        Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_asked_question), hashMapOf(
            getString(R.string.property_value) to displayText
        ))

    }

    fun getShortcutsForContext(key: String): List<Assistant.Shortcut> {
        // An unknown key yields an empty list, so no shortcuts are shown.
        return config.shortcuts[key] ?: emptyList()
    }

    override fun onAttach(context: Context) {

        // Perform default action
        super.onAttach(context)

        // Set listener from context
        if (context is BackdropListener) {
            // Set only when the host implements BackdropListener. Otherwise every listener call is
            // a no-op and the context asset is null.
            backdropListener = context
        }

    }
    /**
     * Called by the host when the backdrop collapses. It swaps actions for the hint and drops the
     * shortcuts, which setupSuggestions rebuilds on the next open.
     */
    fun onBackdropClosed() {

        // Trace
        Debug.v()

        // Update flag
        isOpened = false

        // Make hint visible
        fadeViewIn(binding.hintHolder)

        // Hide actions
        fadeViewOut(binding.actionsHolder)

        // Hide suggestions
        removeShortcuts()

        // Track analytics
        Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_chat_closed))

    }

    /**
     * The flag is set first, because the message observer and the dialog handler read it to avoid
     * opening an already opened backdrop.
     */
    fun onBackdropOpened() {

        // Trace
        Debug.v()

        // Update flag
        isOpened = true

        // Show actions
        fadeViewIn(binding.actionsHolder)

        // Hide hint
        fadeViewOut(binding.hintHolder)

        // Setup suggestions
        setupSuggestions()

        // Scroll to last message
        val lastMessage = adapter.currentList.lastOrNull()
        // A last message not yet VIEWED is marked VIEWED and brought to the top of the view.
        // Otherwise, and for an empty list, the view goes to the bottom.
        if (lastMessage != null) {

            // If the last message is not viewed, update status and scroll to last message
            if (lastMessage.status != MessageStatus.VIEWED) {

                // Update message status to viewed
                viewModel.updateMessageStatus(lastMessage.id, MessageStatus.VIEWED)

                // Scroll to last message
                scrollToLastMessage()

            } else {

                // Scroll to bottom
                scrollToBottom()

            }

        } else {

            // Scroll to bottom
            scrollToBottom()

        }

        // Track analytics
        Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_chat_opened))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Debug.v()
        // Falls back to a default Config when Assistant.config is null, so config is always
        // initialized before the view is created.
        config = Assistant.config ?: Assistant.Config()
    }

    override fun onDestroy() {
        super.onDestroy()
        Debug.v()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so the fragment holds no reference to the host activity.
        backdropListener = null
    }

    override fun onPause() {
        super.onPause()
        Debug.v()
    }

    override fun onResume() {
        super.onResume()
        Debug.v()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Perform default action
        super.onViewCreated(view, savedInstanceState)

        // Setup header click listener
        binding.backdropHeader.setOnClickListener {
            backdropListener?.onBackdropClicked()
        }

        // Animate fragment in
        fadeViewIn(view)

        // Initialize adapter
        adapter = MessageAdapter()

        // Setup recycler view
        binding.recyclerView.layoutManager = LinearLayoutManager(activityContext, LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        // Listen for chat history changes
        viewModel.allMessagesLive.observe(viewLifecycleOwner) { messageList ->

            // Messages in reverse order (most recent first)
            val messages = messageList.asReversed()

            // Get the most recent Message that contains actionable deep link
            val messageWithActionableDeepLink = messages
                .firstOrNull { message ->
                    Utils.isDeeplinkUri(message.action?.toUri())
                }

            // Check if actionable deep link is valid and not acted upon
            if (messageWithActionableDeepLink != null && !messageWithActionableDeepLink.acted) {

                // Hoist action event properties
                val usageEventProperties = hashMapOf(
                    getString(R.string.property_id) to messageWithActionableDeepLink.id.toString(),
                    getString(R.string.property_action) to messageWithActionableDeepLink.action,
                )

                // Hoist handler to open action
                val openActionHandler = {

                    // Get navigation item asset from uri path
                    val navigationItemAsset = Utils.getNavigationItemAssetFromUri(activityContext, messageWithActionableDeepLink.action?.toUri())

                    // Check if navigation item asset is not null
                    if (navigationItemAsset != null) {

                        // Set fragment to the one specified by the action
                        FragmentFactory.setFragment(activityContext as FragmentActivity, navigationItemAsset)

                        // Track event
                        Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_opened_event_action), usageEventProperties)

                    }

                }

                // Check if in app message should be shown
                if (messageWithActionableDeepLink.show_in_app_message) {

                    // The deep link opens only from the positive button. Dismissing still counts
                    // as acted, because the mark below runs right after show().
                    CustomDialogFragment.Builder(activity)
                        .setTitle(messageWithActionableDeepLink.hint)
                        .setSubTitle(messageWithActionableDeepLink.title)
                        .setPositiveButton(R.string.lets_go) { _, _ ->
                            openActionHandler()
                        }
                        .setNegativeButton(R.string.not_now, null)
                        .create()
                        .show()

                    // Track event
                    Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_created_in_app_message), usageEventProperties)

                } else {

                    // Open action handler
                    openActionHandler()

                }

                // Update messages to acted
                viewModel.markMessageAsActed(messageWithActionableDeepLink.id)

            }

            // Filter messages by those with content to display
            val messagesWithContent = messageList.filter { !it.content.isNullOrBlank() }

            // Submit list to adapter
            adapter.submitList(messagesWithContent)

            // Update hint and suggestions
            val latestMessage = messagesWithContent.lastOrNull()
            setHint(latestMessage?.hint)
            setupLastResponseSuggestions(latestMessage?.suggestions)

            // If the last message is not posted, perform the action associated with it if it exists
            if (latestMessage != null && latestMessage.status != MessageStatus.POSTED && latestMessage.status != MessageStatus.VIEWED) {

                // Handle event message
                if (!latestMessage.event_name.isNullOrEmpty()) {

                    // Trace
                    Debug.v("Event message received")

                    // Scroll to latest message
                    scrollToLastMessage()

                    // Track analytics
                    Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_viewed_event_message_posted), hashMapOf(
                        getString(R.string.property_value) to latestMessage.hint,
                        getString(R.string.property_id) to latestMessage.id.toString()
                    ))

                }

                // Check if in app message should be shown
                if (latestMessage.show_in_app_message) {

                    // Trace
                    Debug.v("Showing in app message")

                    // Create and show custom dialog directly
                    CustomDialogFragment.Builder(activityContext)
                        .setTitle(latestMessage.hint)
                        .setSubTitle(latestMessage.title)
                        .setPositiveButton(R.string.assistant_in_app_message_show_me) { _, _ ->

                            // Trace
                            Debug.v()

                            // Open backdrop
                            if (!isOpened) {

                                // Trace
                                Debug.v("Opening backdrop")

                                // Open backdrop
                                onBackdropOpened()
                                // onBackdropOpened runs before the host is asked to open the
                                // backdrop, so isOpened is already true while the host reacts.
                                backdropListener?.onBackdropClicked()

                                // Scroll to last message
                                scrollToLastMessage()

                            }

                            // Track event
                            val usageEventProperties = hashMapOf(
                                getString(R.string.property_id) to latestMessage.config_id.toString(),
                                getString(R.string.property_title) to latestMessage.title
                            )
                            Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_viewed_in_app_message), usageEventProperties)

                        }
                        .setNegativeButton(R.string.assistant_in_app_message_dismiss, null)
                        .create()
                        .show()

                    // Dismiss notification
                    latestMessage.config_id?.let { notificationId ->
                        val notificationManager = NotificationManagerCompat.from(activityContext)
                        // The message's config_id is used as the notification id, so the matching
                        // notification is cancelled. A null config_id cancels nothing.
                        notificationManager.cancel(notificationId)
                    }

                }

                // Trace
                Debug.v("lastMessage forceOpen: %b", latestMessage.force_open)

                // Status to update the message to: VIEWED when it opens the backdrop below
                val status = if (latestMessage.force_open && !isOpened) MessageStatus.VIEWED else MessageStatus.POSTED

                // Open backdrop if forced open is true
                if (latestMessage.force_open) {

                    // Trace
                    Debug.v("isOpened: %b", isOpened)

                    // Open backdrop
                    if (!isOpened) {

                        // Trace
                        Debug.v("Opening backdrop")

                        // Open backdrop
                        onBackdropOpened()
                        backdropListener?.onBackdropClicked()

                        // Scroll to last message
                        scrollToLastMessage()

                    }

                }

                // Update message status to POSTED, or VIEWED when it opened the backdrop
                viewModel.updateMessageStatus(latestMessage.id, status)

            }

            // If list has at least one message and backdrop is opened, scroll ScrollView to last message
            if (messagesWithContent.isNotEmpty() && isOpened) {
                // Runs on every emission while open, including status-only updates, so the newest
                // message is brought back into view each time.
                scrollToLastMessage()
            }

        }

        // Setup voting click listeners
        binding.actionVoteUp.setOnClickListener {

            // Trace click event
            Debug.v()

            // Show thank you message
            Toast.makeText(activityContext, getString(R.string.assistant_thank_you_for_your_feedback), Toast.LENGTH_SHORT).show()

            // Track analytics
            Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_feedback_positive))

        }

        binding.actionVoteDown.setOnClickListener {

            // Trace click event
            Debug.v()

            // Show thank you message
            Toast.makeText(activityContext, getString(R.string.assistant_thank_you_for_your_feedback), Toast.LENGTH_SHORT).show()

            // Track analytics
            Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_feedback_negative))

        }

        // Setup clear button click listener
        binding.actionClear.setOnClickListener {

            // Trace click event
            Debug.v()

            // Clear all messages
            viewModel.clearAllMessages()

            // Set the hint text
            setHint()

            // Track analytics
            Analytics.trackEvent(activityContext, getString(R.string.event_ai_assistant_cleared_history))

        }

        // Update end icon color when text changes
        binding.chatInputText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // Determine color based on text content
                val iconColor = if (s.isNullOrEmpty()) {
                    // The send icon is dimmed while the input is empty and shown normally
                    // otherwise.
                    ContextCompat.getColor(activityContext, R.color.assistant_white_4) // Faded when empty
                } else {
                    ContextCompat.getColor(activityContext, R.color.assistant_white_3) // Normal when filled
                }

                // Update the end icon tint using setEndIconTintList for TextInputLayout
                binding.chatInputLayout.setEndIconTintList(ColorStateList.valueOf(iconColor))

            }

        })

        // Send the typed message when the end icon is clicked
        binding.chatInputLayout.setEndIconOnClickListener {

            // Get message to send
            val message = binding.chatInputText.text.toString().trim()

            // Check if there is text to send
            if (message.isNotEmpty()) {

                // Hide keyboard
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The keyboard is hidden only for typed input. Suggestion and shortcut taps leave
                // it as is.
                imm.hideSoftInputFromWindow(binding.chatInputText.windowToken, 0)

                // Clear input field
                binding.chatInputText.setText("")

                // Submit text
                submitText(message, message)

                // Scroll to bottom
                scrollToBottom()

            }

        }

    }

    interface BackdropListener {
        fun onBackdropClicked()
        fun getContextAsset(): Asset?
    }

    companion object {

        /**
         * Gets a new instance of [AssistantBackdropFragment].
         * @param navigationItemAsset The [NavigationItemAsset] corresponding to AssistantBackdropFragment.
         * @return A new instance of [AssistantBackdropFragment].
         */
        @JvmStatic
        fun newInstance(navigationItemAsset: NavigationItemAsset): Fragment {

            // Trace
            Debug.v()

            // Create and set fragment arguments
            return AssistantBackdropFragment().apply {

                arguments = Bundle().apply {
                    // Any reader of this argument must use the same key string.
                    putParcelable("key_navigation_item_asset", navigationItemAsset)
                }

            }

        }

    }
}
