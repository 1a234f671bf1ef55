/*
 * Supplies a new StudyFragment each time it is invoked.
 */
package com.example.floatingqa.ui

import androidx.fragment.app.Fragment

internal object StudyFragmentFactory : () -> Fragment {
    override fun invoke(): Fragment {
        return StudyFragment()
    }
}
