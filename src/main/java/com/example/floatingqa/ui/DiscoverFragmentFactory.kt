/*
 * Supplies a new DiscoverFragment on each call, so it can be used as a zero-argument fragment
 * producer.
 */
package com.example.floatingqa.ui

import androidx.fragment.app.Fragment

internal object DiscoverFragmentFactory : () -> Fragment {
    override fun invoke(): Fragment {
        return DiscoverFragment()
    }
}
