/*
 * Holds the app-wide download state as a StateFlow for observers, plus two install markers.
 * update() publishes a state and keeps pendingInstall set only while that state is Done, and
 * takePendingInstall hands it out once. lastLaunchedInstall keeps a path and version until it is
 * cleared for that same path or by reset().
 */
package com.example.floatingqa.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UpdateDownloader {

    sealed interface State {
        data object Idle : State
        data class Running(val version: String, val downloaded: Long, val total: Long) : State
        data class Done(val version: String, val path: String) : State
        data class Failed(val version: String, val reason: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    /** 状态为 Done 时置位，其他状态清空；takePendingInstall 后清空。 */
    @Volatile
    var pendingInstall: State.Done? = null

    @Volatile
    var lastLaunchedInstall: Pair<String, String>? = null
        private set

    fun update(s: State) {
        _state.value = s
        // Any non-Done state clears pendingInstall, so a later Running or Failed cancels an
        // install not yet taken.
        pendingInstall = s as? State.Done
    }

    fun markInstallLaunched(path: String, version: String) {
        lastLaunchedInstall = path to version
    }

    fun clearInstallLaunched(path: String) {
        if (lastLaunchedInstall?.first == path) lastLaunchedInstall = null
    }

    fun reset() {
        _state.value = State.Idle
        pendingInstall = null
        lastLaunchedInstall = null
    }

    fun takePendingInstall(): State.Done? {
        val p = pendingInstall
        if (p != null) pendingInstall = null
        return p
    }

}
