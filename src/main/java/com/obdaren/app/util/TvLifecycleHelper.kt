/*
 * Watches screen on/off broadcasts and internet-capable network changes and forwards them to
 * callbacks supplied by register. Every callback is posted to a main-looper Handler, so it runs on
 * the main thread, some after a delay. register stores the callbacks and then subscribes both
 * listeners; unregister cancels pending posts, unsubscribes and drops the callbacks, so it undoes
 * register and may be called without a prior register.
 */
package com.obdaren.app.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log

class TvLifecycleHelper(private val context: Context) {

    private val TAG = "TvLifecycle"
    private val handler = Handler(Looper.getMainLooper())
    private var screenReceiver: BroadcastReceiver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Wall-clock time, read by the SCREEN_ON branch to measure how long the screen was off.
     */
    private var lastScreenOffTime = 0L
    private var onScreenOn: (() -> Unit)? = null
    private var onNetworkBack: (() -> Unit)? = null
    private var onNetworkLost: (() -> Unit)? = null

    fun register(
        onScreenOn: () -> Unit,
        onNetworkBack: () -> Unit,
        onNetworkLost: (() -> Unit)? = null
    ) {
        this.onScreenOn = onScreenOn
        this.onNetworkBack = onNetworkBack
        this.onNetworkLost = onNetworkLost
        registerScreenReceiver()
        registerNetworkCallback()
    }

    private fun registerScreenReceiver() {
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        Log.d(TAG, "TV desligou (standby)")
                        lastScreenOffTime = System.currentTimeMillis()
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        Log.d(TAG, "TV ligou!")
                        val standbyDuration = System.currentTimeMillis() - lastScreenOffTime
                        // Only standby longer than 5 s triggers onScreenOn, 1.5 s later. Example:
                        // off at 0 and on at 8000 ms fires; on at 3000 ms does nothing. If no
                        // SCREEN_OFF was seen, lastScreenOffTime is 0, so the difference is huge
                        // and it fires.
                        if (standbyDuration > 5000) {
                            handler.postDelayed({
                                Log.d(TAG, "Reconectando apos standby de ${standbyDuration / 1000}s")
                                onScreenOn?.invoke()
                            }, 1500)
                        }
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        context.registerReceiver(screenReceiver, filter)
    }

    private fun registerNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Rede disponível")
                // onNetworkBack runs 500 ms after availability, while onNetworkLost is posted with
                // no delay.
                handler.postDelayed({ onNetworkBack?.invoke() }, 500)
            }
            override fun onLost(network: Network) {
                Log.d(TAG, "Rede perdida")
                handler.post { onNetworkLost?.invoke() }
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // A registration failure is only logged; networkCallback stays set, and unregister later
        // swallows any error from unregistering it.
        try {
            cm.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao registrar network callback", e)
        }
    }

    /**
     * Reports whether the current active network claims internet capability; no active network or
     * no capabilities gives false. It reads the live state and does not depend on register.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun unregister() {
        // Cleared first so no delayed reconnect or network post fires after teardown.
        handler.removeCallbacksAndMessages(null)
        screenReceiver?.let {
            try { context.unregisterReceiver(it) } catch (e: Exception) {}
        }
        screenReceiver = null
        networkCallback?.let {
            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
                cm.unregisterNetworkCallback(it)
            } catch (e: Exception) {}
        }
        networkCallback = null
        onScreenOn = null
        onNetworkBack = null
        onNetworkLost = null
    }
}
