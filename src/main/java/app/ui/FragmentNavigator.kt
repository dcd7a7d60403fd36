/*
 * Looks up a fragment by container ID in the given FragmentManager, defaulting to the journey
 * navigation host container.
 */
package app.ui

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jaltezo.sdk.R

class FragmentNavigator(val fragmentManager: FragmentManager) {

    fun findFragment(
        @IdRes id: Int = R.id.journey_nav_host
    ): Fragment? {
        return fragmentManager.findFragmentById(id)
    }
}
