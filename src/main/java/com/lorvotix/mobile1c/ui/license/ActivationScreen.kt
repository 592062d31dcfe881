/*
 * Shows the license activation screen by collecting the view model's license state as
 * lifecycle-aware Compose state. It displays the device code, a status card and any view model
 * message. While the license is not active, it also offers online activation by seller code and
 * email, or a QR scan. Field edits go back through the view model's change handlers, and the
 * activate button calls activateOnline, so this screen holds no form state itself. StatusCard,
 * Line and Banner are private helpers that only format parts of the state.
 */
package com.lorvotix.mobile1c.ui.license

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvotix.mobile1c.core.license.LicenseState

/**
 * Экран активации лицензии: показывает код устройства и статус лицензии,
 * а пока лицензия не активна — форму онлайн-активации по коду продавца и email.
 * [onScanQr] открывает камеру для QR-токена; [onActivated] по умолчанию — [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivationScreen(
    viewModel: ActivationViewModel,
    onBack: () -> Unit,
    onScanQr: () -> Unit,
    onActivated: () -> Unit = onBack,
) {
    // The delegate makes every read of state below see the latest collected value, and collection
    // stops while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The effect is keyed on status and message, so it reruns only when either changes. A null
    // message makes the isError comparison false, so opening the screen with an already ACTIVE
    // license and no message does not call onActivated. Only an ACTIVE status together with a
    // non-error message triggers it.
    LaunchedEffect(state.status, viewModel.message) {
        if (state.status == LicenseState.Status.ACTIVE && viewModel.message?.isError == false) {
            onActivated()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Активация") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", style = MaterialTheme.typography.headlineSmall)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The rollback banner is drawn only when the state flags tampering, and it sits above
            // the device code.
            if (state.timeTampered) {
                Banner(
                    "⚠ Обнаружен откат времени устройства — операции могут быть " +
                        "заблокированы (ТЗ §10.4)",
                    color = Color(0xFFB00020),
                )
                Spacer(Modifier.height(12.dp))
            }

            Text("Код устройства", style = MaterialTheme.typography.labelLarge)
            Text(
                viewModel.deviceCode,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                "Код устройства — понадобится поддержке при переносе лицензии на " +
                    "другое устройство",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(20.dp))
            // The status card is shown for every status, including ACTIVE, unlike the form below.
            StatusCard(state)
            // A message renders under the card in red when isError is true and in green otherwise.
            // A null message adds neither the text nor its spacer.
            viewModel.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it.text,
                    color = if (it.isError) Color(0xFFB00020) else Color(0xFF1B7F3B),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(20.dp))
            // Форма активации показывается только пока лицензия не активна.
            if (state.status != LicenseState.Status.ACTIVE) {
                Text("Активация (нужен интернет)", style = MaterialTheme.typography.labelLarge)
                OutlinedTextField(
                    value = viewModel.sellerCode,
                    onValueChange = viewModel::onSellerCodeChange,
                    label = { Text("Код продавца") },
                    placeholder = { Text("напр. IMEI-SYMBOL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = viewModel.email,
                    onValueChange = viewModel::onEmailChange,
                    label = { Text("Email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = viewModel.bin,
                    onValueChange = viewModel::onBinChange,
                    label = { Text("БИН организации (опц.)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The button needs the view model not busy and both seller code and email
                // non-blank; text made only of spaces counts as blank. BIN is optional and is not
                // checked, so an empty BIN still allows activation.
                Button(
                    onClick = viewModel::activateOnline,
                    enabled = !viewModel.busy && viewModel.sellerCode.isNotBlank() &&
                        viewModel.email.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Активировать") }
                Spacer(Modifier.height(8.dp))
                // The QR button depends on neither busy nor field contents, so scanning stays
                // available during an online activation.
                OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) {
                    Text("Сканировать QR лицензии")
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "Сохраните код продавца и email — они понадобятся для переноса " +
                        "на другое устройство или восстановления через поддержку.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun StatusCard(state: LicenseState) {
    // The when expression covers the three statuses ACTIVE, NONE and INVALID and yields a title
    // and colour pair. As an expression it must stay exhaustive, so any new status needs a branch
    // here.
    val (title, color) = when (state.status) {
        // An ACTIVE license is perpetual either way. Unpaid updates switch the colour to amber and
        // append a note; otherwise the title is green.
        LicenseState.Status.ACTIVE -> Pair(
            if (state.updatesExpired) "Лицензия активна (бессрочная) · обновления не оплачены"
            else "Лицензия активна (бессрочная)",
            if (state.updatesExpired) Color(0xFFB26A00) else Color(0xFF1B7F3B),
        )
        LicenseState.Status.NONE -> Pair(
            "Лицензия не активирована",
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LicenseState.Status.INVALID -> Pair("Лицензия недействительна", Color(0xFFB00020))
    }
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = color,
                style = MaterialTheme.typography.titleMedium)
            // Payload details take priority. When the payload is present, the let block returns a
            // non-null Unit, so the elvis branch and the reason are skipped. The reason appears
            // only when the payload is null.
            state.payload?.let { p ->
                Spacer(Modifier.height(8.dp))
                // A blank plan falls back to licenseType, which is shown even if it is blank too.
                Line("Тариф", p.plan.ifBlank { p.licenseType })
                // An empty module list joins to an empty string, so the core-modules text is shown
                // in its place.
                Line("Модули", p.modules.joinToString(", ").ifBlank { "ядро (assets, operations)" })
                // There is no fallback here, so an empty operations list shows an empty value
                // after the label.
                Line("Операции ТСД", p.operations.joinToString(", "))
                // Only the text before the first T is kept, which trims a date-time to its date
                // part. A value with no T is shown whole, and a null value reads as perpetual.
                Line("Срок", p.validUntil?.substringBefore("T") ?: "бессрочно")
                // For example, deviceSeq 2 and deviceLimit 3 render as слот 2/3.
                Line("Устройство", "слот ${p.deviceSeq}/${p.deviceLimit}")
            } ?: state.reason?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Line(label: String, value: String) {
    // The label and value sit in one row, top-aligned, so a value that wraps to several lines
    // starts level with its label.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text("$label: ", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Banner(text: String, color: Color) {
    // The banner uses the given colour as the card background and always draws white text on it.
    Card(colors = CardDefaults.cardColors(containerColor = color)) {
        Text(text, modifier = Modifier.padding(12.dp), color = Color.White,
            style = MaterialTheme.typography.bodyMedium)
    }
}
