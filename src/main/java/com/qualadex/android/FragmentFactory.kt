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

        // Replace the container's fragment with the item's; the assistant is the app's one screen,
        // and Utils.getNavigationItemAssetFromUri names no other
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, AssistantBackdropFragment.newInstance(navigationItemAsset))
            .commit()

    }

}
