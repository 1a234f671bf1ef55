package com.example.floatingqa.ui

import com.example.floatingqa.R

// Shows the "querying AI" status.
internal fun PhotoAnswerActivity.showQueryingStatus() {
    // Overwrites whatever status text the current round last showed.
    binding.tvStatus.text = getString(R.string.ai_querying)
}
