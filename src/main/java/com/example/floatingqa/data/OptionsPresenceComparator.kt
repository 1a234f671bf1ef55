/*
 * Orders wrong items so that, in ascending order, entries with blank or null options come before
 * those with options.
 */
package com.example.floatingqa.data

class OptionsPresenceComparator : Comparator<WrongItem> {
    override fun compare(a: WrongItem, b: WrongItem): Int {
        val aHas = if (!a.options.isNullOrBlank()) 1 else 0
        val bHas = if (!b.options.isNullOrBlank()) 1 else 0
        return compareValues(aHas, bHas)
    }
}
