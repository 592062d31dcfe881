/*
 * Draws the settings screen as one scrolling column. Every value comes from SettingsViewModel, and
 * every edit, toggle and button goes back to it through its methods; the screen keeps no settings
 * state of its own. The sections are split by Section headers and built from the Toggle, Field and
 * Outcome helpers at the end. Busy flags in the view model disable the buttons that would start a
 * second request of the same kind. The chosen master-data file is read into memory here, and only
 * its bytes pass to the view model.
 */
package com.lorvotix.mobile1c.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Settings over [SettingsViewModel]. The master-data file is chosen with the platform's document
 * picker; its bytes go to [SettingsViewModel.importMasterData].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onScanConnectionQr: () -> Unit,
    onActivation: () -> Unit,
) {
    val vm = viewModel
    val context = LocalContext.current
    // The uri is null when the picker is cancelled. An open or read failure is swallowed by
    // runCatching. In both cases nothing is imported and no message is shown. The whole file is
    // read into memory at once.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val bytes = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
        if (bytes != null) vm.importMasterData(bytes)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Назад") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Section("Подключение")
            // The address field and the check buttons appear only in direct mode.
            Toggle("Прямой режим 1С (иначе EPF)", vm.directMode, vm::toggleDirectMode)
            if (vm.directMode) {
                Field("Адрес сервера 1С", vm.serverUrl, vm::onServerUrlChange, "serverUrl")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = vm::saveServerUrl) { Text("Сохранить") }
                    // Check and Diagnostics share the checkingServer flag, so neither can start
                    // while either one runs.
                    OutlinedButton(onClick = vm::checkServer, enabled = !vm.checkingServer) { Text("Проверить") }
                    OutlinedButton(onClick = vm::runDiagnostics, enabled = !vm.checkingServer) { Text("Диагностика") }
                }
            }
            // This button sits outside the directMode block, so it shows in both modes.
            OutlinedButton(onClick = onScanConnectionQr) { Text("Сканировать QR подключения") }
            if (vm.checkingServer) Text("Проверка связи…")
            vm.serverCheckResult?.let { Outcome(it) }
            // The notice stays while connectionQrApplied is true; OK reports it back through
            // consumeConnectionQrApplied.
            if (vm.connectionQrApplied) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("QR подключения применён", Modifier.weight(1f))
                    TextButton(onClick = vm::consumeConnectionQrApplied) { Text("OK") }
                }
            }
            // Each entry is destructured into a success flag and text. Failures get the theme
            // error colour, and successes the default colour.
            vm.diagnosticLines.forEach { (ok, line) -> Text((if (ok) "✓ " else "✗ ") + line, color = if (ok) Color.Unspecified else MaterialTheme.colorScheme.error) }

            Section("Склад и устройство")
            vm.warehouses.forEach { w ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Selection compares ids, so only the current default warehouse's chip is
                    // selected.
                    FilterChip(selected = vm.defaultWarehouseId == w.id, onClick = { vm.selectDefaultWarehouse(w.id) }, label = { Text(w.name) })
                }
            }
            // With no warehouse list loaded, the stored default id is shown as plain text instead
            // of chips, with a fallback when none is set.
            if (vm.warehouses.isEmpty()) Text("Рабочий склад: ${vm.defaultWarehouseId ?: "не выбран"}")
            Field("Имя устройства", vm.deviceName, vm::onDeviceNameChange, "deviceName")

            Section("Сканер")
            // A preset is highlighted when its code equals the saved profileCode.
            vm.presets.forEach { p ->
                FilterChip(selected = vm.profileCode == p.code, onClick = { vm.applyPreset(p) }, label = { Text(p.name) })
            }
            Text("Источник: ${vm.currentMode.name}")
            // The action and extra fields, and their save button, show only when the current mode
            // asks for them.
            if (vm.currentMode.showsIntentFields) {
                Field("Intent action", vm.action, vm::onActionChange, "scanAction")
                Field("Extra с кодом", vm.extra, vm::onExtraChange, "scanExtra")
                OutlinedButton(onClick = vm::save) { Text("Сохранить сканер") }
            }
            // Shows raw code and source of the last scan, or a dash before any scan.
            Text("Последний скан: ${vm.lastScan?.let { "${it.raw} (${it.source})" } ?: "—"}")
            Toggle("Звук сканирования", vm.soundEnabled, vm::setSound)
            Toggle("Вибрация", vm.vibrateEnabled, vm::setVibrate)
            Toggle("Звук ошибки", vm.errorSoundEnabled, vm::setErrorSound)

            Section("Операции")
            Toggle("Слепая инвентаризация", vm.blindInventoryEnabled, vm::setBlindInventory)
            Toggle("Строгий контроль плана", vm.strictPlanControlEnabled, vm::setStrictPlanControl)
            Toggle("Комментарии к строкам", vm.uiLineCommentsEnabled, vm::setUiLineComments)
            Toggle("Упаковки", vm.uiPackagesEnabled, vm::setUiPackages)

            Section("Справочники")
            // The line is absent until masterData is set; a blank generatedAt shows as a dash.
            vm.masterData?.let { Text("Кэш: ${it.items} позиций, ${it.warehouses} складов, ${it.users} пользователей · ${it.generatedAt.ifBlank { "—" }}") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // JSON is offered first, but any type is accepted, so files with another declared
                // type can still be picked; the bytes are judged by importMasterData.
                OutlinedButton(onClick = { picker.launch(arrayOf("application/json", "*/*")) }, enabled = !vm.importing) { Text("Загрузить из файла") }
                // Refreshing from the server shares the importing flag with file import, so only
                // one can run at a time.
                if (vm.cacheRefreshAvailable) {
                    OutlinedButton(onClick = vm::refreshCacheFrom1C, enabled = !vm.importing) { Text("Обновить из 1С") }
                }
            }
            if (vm.importing) Text("Загрузка…")
            // The outcome stays visible until the hide button calls dismissImportResult.
            vm.importResult?.let {
                Outcome(it)
                TextButton(onClick = vm::dismissImportResult) { Text("Скрыть") }
            }

            Section("Обновления и поддержка")
            Field("Адрес манифеста обновлений", vm.updateManifestUrl, vm::onUpdateUrlChange, "updateUrl")
            Field("Адрес приёма диагностики", vm.supportReportUrl, vm::onSupportUrlChange, "supportUrl")
            Field("Канал обновлений", vm.updateChannel, vm::onUpdateChannelChange, "updateChannel")
            Field("Адрес API лицензий", vm.licenseApiUrl, vm::onLicenseApiUrlChange, "licenseApiUrl")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The four address fields above share this one save button.
                OutlinedButton(onClick = vm::saveRemoteSupport) { Text("Сохранить адреса") }
                OutlinedButton(onClick = vm::checkUpdate, enabled = !vm.remoteBusy) { Text("Проверить обновления") }
            }
            // The install label uses version, falling back to versionCode when version is null.
            vm.availableUpdate?.let { u ->
                u.changes.forEach { Text("• $it") }
                Button(onClick = vm::installUpdate, enabled = !vm.remoteBusy) { Text("Скачать и установить ${u.version ?: u.versionCode}") }
            }
            // The update check, install and support report share remoteBusy, and remoteResult
            // shows the latest outcome of any of them.
            OutlinedButton(onClick = vm::sendSupportReport, enabled = !vm.remoteBusy) { Text("Отправить отчёт в поддержку") }
            vm.remoteResult?.let { Outcome(it) }

            Section("О системе")
            if (vm.systemInfo.isNotBlank()) Text(vm.systemInfo)
            Text("Код устройства: ${vm.deviceCode}")
            TextButton(onClick = onActivation) { Text("Активация лицензии") }
        }
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider()
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * The switch's test tag is its visible label, so tests find toggles by label text.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(label))
    }
}

/**
 * Unlike Toggle, a field is tagged with a separate stable id rather than its label.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, tag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

/**
 * ok picks the primary colour, otherwise the error colour; server check, import and remote results
 * all use it.
 */
@Composable
private fun Outcome(outcome: ImportOutcome) {
    Text(outcome.message, color = if (outcome.ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
}
