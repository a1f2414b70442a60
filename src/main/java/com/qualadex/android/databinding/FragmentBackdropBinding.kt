/*
 * Gives typed access to the views of the fragment_backdrop layout. The inflate factory builds the
 * view tree, and the constructor then looks up every child by id once. Each lookup uses !!, so a
 * layout missing any of these ids fails as soon as it is inflated, not when a field is first used.
 * getRoot hands the LinearLayout root to the host, such as BaseBindingFragment.onCreateView.
 */
package com.qualadex.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.qualadex.android.R

/**
 * The view binding of res/layout/fragment_backdrop.xml, written as the generator would write it.
 */
class FragmentBackdropBinding private constructor(private val rootView: LinearLayout) : ViewBinding {

    /**
     * Every field below needs its id somewhere under the root, and the declared type must match
     * the view in the layout, or the cast fails at construction.
     */
    val backdropHeader: View = rootView.findViewById(R.id.backdrop_header)!!
    val hintHolder: ViewGroup = rootView.findViewById(R.id.hint_holder)!!
    val hint: TextView = rootView.findViewById(R.id.hint)!!
    val actionsHolder: ViewGroup = rootView.findViewById(R.id.actions_holder)!!
    val actionVoteUp: View = rootView.findViewById(R.id.action_vote_up)!!
    val actionVoteDown: View = rootView.findViewById(R.id.action_vote_down)!!
    val actionClear: View = rootView.findViewById(R.id.action_clear)!!
    val backdropContentScrollView: ScrollView = rootView.findViewById(R.id.backdrop_content_scroll_view)!!
    val recyclerView: RecyclerView = rootView.findViewById(R.id.recycler_view)!!
    val lastResponseSuggestions: ViewGroup = rootView.findViewById(R.id.last_response_suggestions)!!
    val shortcuts: ViewGroup = rootView.findViewById(R.id.shortcuts)!!
    val chatInputLayout: TextInputLayout = rootView.findViewById(R.id.chat_input_layout)!!
    val chatInputText: TextInputEditText = rootView.findViewById(R.id.chat_input_text)!!

    override fun getRoot(): LinearLayout = rootView

    companion object {

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentBackdropBinding {
            // Inflating with attachToParent false returns the layout's own root rather than the
            // parent. The parent still supplies the layout params.
            val root = inflater.inflate(R.layout.fragment_backdrop, parent, false)
            // When asked to attach, the root is added by hand, so the returned binding still wraps
            // the layout's root.
            if (attachToParent) parent?.addView(root)
            // Fails with a ClassCastException if the layout's root element is not a LinearLayout.
            return FragmentBackdropBinding(root as LinearLayout)
        }

    }

}
