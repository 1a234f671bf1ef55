package com.example.floatingqa.ui

import com.example.floatingqa.R

// Shows the "AI unavailable" status.
internal fun PhotoAnswerActivity.showUnavailableStatus() {
    // Overwrites whatever status text the current round last showed.
    binding.tvStatus.text = getString(R.string.ai_unavailable)
}
