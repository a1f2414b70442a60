package com.qualadex.android

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.qualadex.android.assistant.Assistant
import com.qualadex.android.assistant.AssistantBackdropFragment
import com.qualadex.android.model.Asset
import com.qualadex.android.model.NavigationItemAsset

/**
 * The start: shows the assistant in the backdrop, closed.
 */
class MainActivity : AppCompatActivity(), AssistantBackdropFragment.BackdropListener {

    /** The asset on screen, for the assistant's context; null on the home screen. */
    @JvmField
    var contextAsset: Asset? = null

    private var isBackdropOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {

        // Perform default action
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Load the assistant's shortcuts
        Assistant.config = assets.open("assistant_config.json").reader().use {
            Gson().fromJson(it, Assistant.Config::class.java)
        }

        // Show the assistant
        if (savedInstanceState == null) {
            FragmentFactory.setFragment(this, NavigationItemAsset(NavigationItemAsset.ASSISTANT))
        }

    }

    override fun onBackdropClicked() {

        // Trace
        Debug.v()

        // Flip opened state and tell the fragment
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? AssistantBackdropFragment ?: return
        isBackdropOpened = !isBackdropOpened
        if (isBackdropOpened) fragment.onBackdropOpened() else fragment.onBackdropClosed()

    }

    override fun getContextAsset(): Asset? = contextAsset

}
