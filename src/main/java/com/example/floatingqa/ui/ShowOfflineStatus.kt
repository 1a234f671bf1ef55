package com.example.floatingqa.ui

import com.example.floatingqa.R

// Shows the "AI offline" status.
internal fun PhotoAnswerActivity.showOfflineStatus() {
    // Overwrites whatever status text the current round last showed.
    binding.tvStatus.text = getString(R.string.ai_offline)
}
