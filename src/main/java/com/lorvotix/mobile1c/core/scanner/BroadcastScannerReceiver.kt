package com.lorvotix.mobile1c.core.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Принимает штрих-коды от внешних сканеров, работающих через broadcast-intent.
 *
 * Код извлекается из extra по известному ключу; если ключ неизвестен или отсутствует —
 * используется эвристика: первое строковое значение длиной ≥ 3.
 */
class BroadcastScannerReceiver(
    private val hub: ScannerHub,
    private val extraKey: String?,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val extras: Bundle = intent?.extras ?: return

        val byKey: String? = if (!extraKey.isNullOrBlank()) {
            (extras.get(extraKey) as? String)?.takeIf { it.isNotBlank() }
        } else null

        val code = byKey
            ?: extras.keySet()
                .mapNotNull { extras.get(it) as? String }
                .firstOrNull { it.isNotBlank() && it.length >= 3 }
            ?: return

        hub.submit(code, ScanSource.BROADCAST_INTENT)
    }
}
