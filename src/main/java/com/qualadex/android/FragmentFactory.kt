package com.qualadex.android

import androidx.fragment.app.FragmentActivity

import com.qualadex.android.assistant.AssistantBackdropFragment
import com.qualadex.android.model.NavigationItemAsset

object FragmentFactory {

    /**
     * Puts the fragment of [navigationItemAsset] in the activity's fragment container.
     */
    fun setFragment(activity: FragmentActivity, navigationItemAsset: NavigationItemAsset) {

        // Trace
        Debug.v("Setting fragment: %s", navigationItemAsset.id)

        // Create the item's fragment
        val fragment = when (navigationItemAsset.id) {
            NavigationItemAsset.ASSISTANT -> AssistantBackdropFragment.newInstance(navigationItemAsset)
            else -> return
        }

        // Replace the container's fragment
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()

    }

}
