/*
 * Builder collects the texts and click listeners. create gives that same Builder to a new
 * fragment, and onCreateDialog turns its values into an AlertDialog when the fragment manager
 * shows it. show needs create to have run, because builder is lateinit, and it needs the builder's
 * context to be a FragmentActivity. Because the fragment keeps the Builder itself, any setter
 * called after create and before the dialog is built still takes effect.
 */
package com.qualadex.android.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog with a title, a subtitle and two buttons, made by its [Builder].
 */
class CustomDialogFragment : DialogFragment() {

    private lateinit var builder: Builder

    /**
     * The title and subtitle are passed as strings. The button texts are passed as string resource
     * ids, each paired with its listener.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(builder.title)
            .setMessage(builder.subTitle)
            .setPositiveButton(builder.positiveText, builder.positiveListener)
            .setNegativeButton(builder.negativeText, builder.negativeListener)
            .create()

    /**
     * Shows the dialog in the builder's activity.
     */
    fun show() = show((builder.context as FragmentActivity).supportFragmentManager, null)

    class Builder(val context: Context?) {

        var title: String? = null
        var subTitle: String? = null
        // A string resource id; 0 means no setter has been called.
        var positiveText = 0
        var positiveListener: DialogInterface.OnClickListener? = null
        var negativeText = 0
        var negativeListener: DialogInterface.OnClickListener? = null

        fun setTitle(title: String?) = apply { this.title = title }

        fun setSubTitle(subTitle: String?) = apply { this.subTitle = subTitle }

        fun setPositiveButton(@StringRes text: Int, listener: DialogInterface.OnClickListener?) = apply {
            positiveText = text
            positiveListener = listener
        }

        fun setNegativeButton(@StringRes text: Int, listener: DialogInterface.OnClickListener?) = apply {
            negativeText = text
            negativeListener = listener
        }

        // The Builder is handed over, not copied, so later setter calls on it still reach the
        // dialog.
        fun create() = CustomDialogFragment().also { it.builder = this }

    }

}
