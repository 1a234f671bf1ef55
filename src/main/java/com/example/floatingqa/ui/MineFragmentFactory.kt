/*
 * Supplies a new MineFragment each time it is invoked as a zero-argument function.
 */
package com.example.floatingqa.ui

import androidx.fragment.app.Fragment

internal object MineFragmentFactory : () -> Fragment {
    override fun invoke(): Fragment {
        return MineFragment()
    }
}
