package com.example.floatingqa.ui

// Update the status TextView with the given message.
internal fun PhotoAnswerActivity.showStatusMessage(msg: String) {
    // Touches the view directly, so call it on the main thread.
    binding.tvStatus.text = msg
}
