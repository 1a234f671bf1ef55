/*
 * Tells one stored listener whenever a network with internet capability becomes available, and
 * offers a separate check of the active network. register saves the listener and registers the
 * system callback; unregister clears the listener first, then drops and unregisters the callback.
 * All of this state lives in object-level fields.
 */
package com.example.floatingqa.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * 网络状态管理器。
 * 监听网络状态，网络可用时回调 onOnline。
 */
object NetworkStateManager {

    private const val TAG = "NetworkStateManager"
    private var listener: (() -> Unit)? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun register(ctx: Context, onOnline: () -> Unit) {
        // Stored before the service lookup, so it is kept even when no ConnectivityManager exists,
        // though nothing here then calls it.
        listener = onOnline
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        connectivityManager = cm
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "网络可用，触发同步")
                // Fires for each matching network that comes up, so the listener can run several
                // times.
                listener?.invoke()
            }
            override fun onLost(network: Network) {
                Log.d(TAG, "网络丢失")
            }
        }
        // Only INTERNET is requested, not VALIDATED, so onAvailable can come before isOnline would
        // return true.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(req, networkCallback!!)
    }

    /**
     * 判断当前网络是否可用（具备 INTERNET 能力且已通过验证）。
     */
    fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun unregister() {
        listener = null
        val cm = connectivityManager ?: return
        val cb = networkCallback ?: return
        // Fields are cleared first so a second call returns early; unregister errors are
        // swallowed.
        connectivityManager = null
        networkCallback = null
        try { cm.unregisterNetworkCallback(cb) } catch (_: Exception) {}
    }
}
