/*
 * Maps a navigation item id to a new fragment. The discover and mine ids get their own fragments,
 * and any other id falls back to StudyFragment.
 */
package com.example.floatingqa.ui

import androidx.fragment.app.Fragment
import com.example.floatingqa.R

internal class StartItemFragmentFactory(
    private val startItemId: Int,
) : () -> Fragment {
    override fun invoke(): Fragment {
        return when (startItemId) {
            R.id.nav_discover -> DiscoverFragment()
            R.id.nav_mine -> MineFragment()
            else -> StudyFragment()
        }
    }
}
