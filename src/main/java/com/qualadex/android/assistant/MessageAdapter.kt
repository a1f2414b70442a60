/*
 * Binds each MessageData of the adapter's current list into an assistant_message_item row, reading
 * only user and content. Every new list is diffed against the current one with DIFF, so rows are
 * matched by database id and rebound only when their content text changed.
 */
package com.qualadex.android.assistant

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.qualadex.android.R

/**
 * Lists the chat: the user's questions at the end side, the assistant's answers at the start side,
 * each in its own colour.
 */
class MessageAdapter : ListAdapter<MessageData, MessageAdapter.ViewHolder>(DIFF) {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes a row layout without message_content fail when the holder is created, not
         * later at bind time.
         */
        val content: TextView = itemView.findViewById(R.id.message_content)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.assistant_message_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = getItem(position)
        // Any sender other than USER, which means ASSISTANT, is drawn as an answer.
        val isQuestion = message.user == MessageData.User.USER
        holder.content.text = message.content
        (holder.content.layoutParams as FrameLayout.LayoutParams).gravity = if (isQuestion) Gravity.END else Gravity.START
        // Set on every bind for the same reason as gravity: a recycled holder would otherwise keep
        // the other sender's colour.
        holder.content.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(holder.itemView.context, if (isQuestion) R.color.assistant_question else R.color.assistant_answer)
        )
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MessageData>() {
            override fun areItemsTheSame(oldItem: MessageData, newItem: MessageData) = oldItem.id == newItem.id
            // Only content is compared, so a row whose status or acted flag changed, for example
            // NEW to POSTED, counts as unchanged and is not rebound.
            override fun areContentsTheSame(oldItem: MessageData, newItem: MessageData) = oldItem.content == newItem.content
        }
    }

}
