/*
 * Keeps at most one broadcast barcode receiver registered, matching the current scanner settings.
 * start launches a collector that combines the profile code, action and extra settings. Every
 * emission first drops the previous receiver. It then registers a new one only for broadcast-mode
 * profiles that have a non-blank action. stop cancels that collector and unregisters, after which
 * start can run again.
 */
package com.lorvotix.mobile1c.core.scanner

import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.lorvotix.mobile1c.core.data.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Регистрирует/снимает [BroadcastScannerReceiver] по настройкам [SettingsStore].
 *
 * Приёмник регистрируется только для профилей в режиме [ScanSource.BROADCAST_INTENT].
 * Профиль Zebra дополнительно получает авто-конфигурацию под наш action
 * ([ZebraDataWedgeConfigurator]).
 */
class BroadcastScannerManager(
    context: Context,
    private val hub: ScannerHub,
    private val settings: SettingsStore,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps the scope usable after a child is cancelled, so start can launch again
     * after stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var receiver: BroadcastScannerReceiver? = null
    private var observeJob: Job? = null

    fun start() {
        // Makes repeated start calls a no-op while a collector is running.
        if (observeJob != null) return
        observeJob = scope.launch {
            combine(
                settings.scannerProfileCode,
                settings.scannerAction,
                settings.scannerExtra,
            ) { profileCode, action, extra ->
                val profile = ScannerProfile.byCode(profileCode)
                // Null or blank stored values fall back to profile defaults; for example, an empty
                // action setting resolves to profile.intentAction.
                val resolvedAction = action.orEmpty().ifBlank { profile.intentAction }
                val resolvedExtra = extra.orEmpty().ifBlank { profile.barcodeExtra }
                Triple(profile, resolvedAction, resolvedExtra)
            }.collect { (profile, action, extra) ->
                unregister()
                // Non-broadcast profiles end with no receiver, because unregister already ran
                // above.
                if (profile.mode != ScanSource.BROADCAST_INTENT) return@collect
                // Checks the resolved action, so this returns only when both the setting and the
                // profile default are blank.
                if (action.isNullOrBlank()) return@collect
                // Zebra: автоматически настраиваем выходной intent под наш action.
                if (profile.code == ScannerProfile.ZEBRA.code) {
                    // Runs on every matching emission, before the receiver is registered.
                    ZebraDataWedgeConfigurator.configure(appContext, action)
                }
                register(action, extra)
            }
        }
    }

    fun stop() {
        observeJob?.cancel()
        observeJob = null
        unregister()
    }

    private fun register(action: String, extra: String?) {
        val receiver = BroadcastScannerReceiver(hub, extra)
        // Exported so broadcasts sent by another app can reach the receiver.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_EXPORTED,
        )
        this.receiver = receiver
    }

    private fun unregister() {
        val current = receiver ?: return
        // runCatching swallows the exception Android throws for a receiver that is not registered;
        // the field is cleared either way.
        runCatching { appContext.unregisterReceiver(current) }
        receiver = null
    }
}
