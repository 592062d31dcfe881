package com.lorvotix.mobile1c.ui.settings

import com.lorvotix.mobile1c.core.backend.MasterDataInfo

internal suspend fun SettingsViewModel.refreshCacheFrom1C(
    downloader: suspend () -> Result<MasterDataInfo>,
) {
    val result = downloader()
    // Cleared before fold, so the importing flag resets on both success and failure.
    setImporting(false)
    // On failure, falls back to a generic message when the error carries none.
    result.fold(
        onSuccess = { info ->
            setMasterData(info)
            setImportResult(
                ImportOutcome(
                    ok = true,
                    message = "Кэш обновлён из 1С: ${info.items} позиций, ${info.warehouses} складов. " +
                        "Поиск и сканирование теперь работают без связи.",
                ),
            )
        },
        onFailure = { error ->
            setImportResult(
                ImportOutcome(
                    ok = false,
                    message = error.message ?: "Не удалось обновить кэш",
                ),
            )
        },
    )
}
