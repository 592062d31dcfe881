/*
 * Renders the setup form shown before scanning, and it keeps no state of its own: every value it
 * shows is read from OperationSetupViewModel and every tap or keystroke is handed back to one of
 * its methods. Each section (warehouses, price type, return kind, mode, reason, base document,
 * counterparty) appears only while the matching view-model flag is true. One LaunchedEffect starts
 * the operation by itself when canAutoStart holds as the screen first appears. Otherwise the
 * button calls vm.start with onStarted, which receives the draft id.
 */
package com.lorvotix.mobile1c.ui.operation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvotix.mobile1c.core.backend.IncomingKind
import com.lorvotix.mobile1c.core.model.ComplectationKind
import com.lorvotix.mobile1c.core.model.ReturnKind

/** Настройка операции перед сканированием: склады, документ, виды цен, причины и т. п. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperationSetupScreen(
    viewModel: OperationSetupViewModel,
    onStarted: (draftId: String) -> Unit,
    onBack: () -> Unit,
) {
    val vm = viewModel
    // Инвентаризация и сбор штрихкодов начинаются сразу, без нажатия «Начать».
    LaunchedEffect(Unit) { if (vm.canAutoStart) vm.start(onStarted) }
    // The title joins the emoji and label that metaFor returns for the current operation.
    val meta = metaFor(vm.operation)
    // Scaffold's inner padding is applied before the 16 dp margin so the content clears the top
    // bar, and the column scrolls because several long lists can be shown at once.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${meta.emoji} ${meta.label}") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A locked source warehouse hides its whole list, and the heading reads "sender" only
            // when a receiving warehouse is also asked for.
            if (!vm.sourceWarehouseLocked) {
                Section(if (vm.needsSecondWarehouse) "Склад-отправитель" else "Склад")
                vm.warehouses.forEach { w ->
                    Choice(w.name, w.id == vm.warehouseId) { vm.selectWarehouse(w.id) }
                }
            }
            // The receiver rows are built from the same warehouses list, marked with an arrow, and
            // their selection is kept apart in warehouseToId.
            if (vm.needsSecondWarehouse) {
                Section("Склад-получатель")
                vm.warehouses.forEach { w ->
                    Choice("→ ${w.name}", w.id == vm.warehouseToId) { vm.selectWarehouseTo(w.id) }
                }
            }
            if (vm.needsPriceType) {
                Section("Вид цен")
                vm.priceTypes.forEach { p -> Choice(p.name, p.id == vm.priceTypeId) { vm.selectPriceType(p.id) } }
            }
            if (vm.needsReturnKind) {
                Section("Тип возврата")
                // Every entry other than SUPPLIER gets the buyer-return label, so a new ReturnKind
                // value would show under that label too.
                ReturnKind.entries.forEach { k ->
                    val label = if (k == ReturnKind.SUPPLIER) "Возврат поставщику" else "Возврат от покупателя"
                    Choice(label, k == vm.returnKind) { vm.selectReturnKind(k) }
                }
            }
            if (vm.needsComplectationKind) {
                Section("Режим")
                // As with return kinds, every entry except ASSEMBLE is labelled "Разобрать".
                ComplectationKind.entries.forEach { k ->
                    val label = if (k == ComplectationKind.ASSEMBLE) "Собрать" else "Разобрать"
                    Choice(label, k == vm.complectationKind) { vm.selectComplectationKind(k) }
                }
            }
            if (vm.showReasonPicker) {
                Section("Причина")
                vm.reasons.forEach { r -> Choice(r.name, r.id == vm.reasonId) { vm.selectReason(r.id) } }
            }
            if (vm.needsDocument) {
                Section("Документ-основание")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = vm.showOnlyMine, onCheckedChange = vm::setMineFilter)
                    Text("Только мои", Modifier.padding(start = 8.dp))
                }
                OutlinedTextField(
                    value = vm.documentFilter,
                    onValueChange = vm::onDocumentFilterChange,
                    label = { Text("Поиск: номер или контрагент") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // visibleDocuments is read once per composition, and an empty result shows a hint
                // instead of rows.
                val docs = vm.visibleDocuments
                if (docs.isEmpty()) Text("Нет документов", color = MaterialTheme.colorScheme.outline)
                docs.forEach { d ->
                    val due = d.dueDate?.let { " · срок ${it.take(10)}" }.orEmpty()
                    // The partner name goes on a second line. Tapping the document already
                    // selected passes null, which clears the choice instead of keeping it.
                    Choice(
                        "№ ${d.number} от ${d.date.take(10)}$due" + (d.partner?.let { "\n$it" } ?: ""),
                        d.id == vm.selectedDocumentId,
                    ) { vm.selectDocument(if (d.id == vm.selectedDocumentId) null else d.id) }
                }
            }
            if (vm.needsPartner) {
                Section("Контрагент")
                // Without partnersAvailable the search field and list are hidden, but the error
                // text and the incoming number, date and kind fields below still show.
                if (vm.partnersAvailable) {
                    OutlinedTextField(
                        value = vm.partnerQuery,
                        onValueChange = vm::onPartnerQueryChange,
                        label = { Text("Поиск контрагента") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The tax id is appended only when it is not blank, so a blank one leaves the
                    // bare name.
                    vm.partners.forEach { p ->
                        val tax = p.taxId.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                        Choice(p.name + tax, p.id == vm.partnerId) { vm.selectPartner(p.id) }
                    }
                }
                vm.partnerError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OutlinedTextField(
                    value = vm.incomingNumber,
                    onValueChange = vm::onIncomingNumberChange,
                    label = { Text("Входящий номер") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The date stays free text here; the expected format is given only in the label,
                // and nothing on this screen parses it.
                OutlinedTextField(
                    value = vm.incomingDate,
                    onValueChange = vm::onIncomingDateChange,
                    label = { Text("Входящая дата (ГГГГ-ММ-ДД)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // INVOICE is labelled "Накладная"; any other IncomingKind entry is labelled "СНТ".
                IncomingKind.entries.forEach { k ->
                    val label = if (k == IncomingKind.INVOICE) "Накладная" else "СНТ"
                    Choice(label, k == vm.incomingKind) { vm.selectIncomingKind(k) }
                }
            }
            // Only canStart decides whether the button accepts taps; busy changes only its
            // content, a spinner in place of the "Начать" text.
            Button(
                onClick = { vm.start(onStarted) },
                enabled = vm.canStart,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                if (vm.busy) CircularProgressIndicator(Modifier.padding(end = 8.dp)) else Text("Начать")
            }
        }
    }
}

@Composable
private fun Section(title: String) {
    // A bold heading with a top gap, used to open each section.
    Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is selectable, so tapping the label selects the option just as tapping the
    // radio does.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio gets a null onClick, so it takes no clicks of its own and the row's selectable
        // handles them all.
        RadioButton(selected = selected, onClick = null)
        Text(label, Modifier.padding(start = 8.dp))
    }
}
