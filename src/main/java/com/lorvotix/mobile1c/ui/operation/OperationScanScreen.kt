package com.lorvotix.mobile1c.ui.operation

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.lorvotix.mobile1c.core.backend.OperationResult
import com.lorvotix.mobile1c.core.backend.OperationStatus
import com.lorvotix.mobile1c.core.data.db.DraftLineEntity
import com.lorvotix.mobile1c.core.scanner.HardwareActionHub
import com.lorvotix.mobile1c.core.scanner.KeyboardWedgeScanner
import com.lorvotix.mobile1c.ui.item.CreateItemDialog
import java.io.File

/**
 * Сканирование операции: строки факт/план, ручной ввод, фото, диалоги количества, цены, серии,
 * комментария, расхождений и результата отправки.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperationScanScreen(
    pageTitle: String,
    viewModel: OperationScanViewModel,
    keyboardWedge: KeyboardWedgeScanner,
    hardwareActions: HardwareActionHub,
    onBackPressed: () -> Unit,
    onOpenCamera: () -> Unit,
    onFinished: () -> Unit,
) {
    val vm = viewModel
    val lines = vm.lines.collectAsState()
    val photos = vm.photos.collectAsState()
    val showOnlyDiscrepancies = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<DraftLineEntity?>(null) }
    val actionLine = remember { mutableStateOf<DraftLineEntity?>(null) }
    val commentLine = remember { mutableStateOf<DraftLineEntity?>(null) }
    val discrepancyReason = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<OperationResult?>(null) }

    // Сканер-клавиатура и аппаратная клавиша «уменьшить» работают, пока экран на месте.
    DisposableEffect(keyboardWedge, hardwareActions) {
        keyboardWedge.enabled = true
        hardwareActions.onDecrease = DecreaseLastScanAction(vm)
        HardwareScanDisposable(keyboardWedge, hardwareActions)
    }

    // Фото: файл в filesDir/photos/<txId>, снимает камера устройства через FileProvider.
    val context = LocalContext.current
    var pendingPhoto by remember { mutableStateOf<Pair<File, Long?>?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val (file, lineId) = pendingPhoto ?: return@rememberLauncherForActivityResult
        pendingPhoto = null
        if (saved) vm.addPhoto(file.absolutePath, lineId) else file.delete()
    }
    val capturePhoto: (Long?) -> Unit = { lineId ->
        val file = vm.newPhotoFile()
        pendingPhoto = file to lineId
        takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
    }

    // Расхождения есть только там, где есть план: строка вне плана или факт ≠ план.
    val hasPlan = lines.value.any { it.qtyPlan != null }
    val discrepancies = if (hasPlan) lines.value.filter { it.qtyPlan == null || it.qty != it.qtyPlan } else emptyList()
    val shown = if (showOnlyDiscrepancies.value) discrepancies else lines.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TitleWithCountContent(pageTitle, lines)() },
                navigationIcon = { BackButtonContent(onBackPressed)() },
                actions = { DiscrepancyActions(vm, capturePhoto, discrepancies, onOpenCamera, showOnlyDiscrepancies)(this) },
            )
        },
        bottomBar = {
            Button(
                onClick = FinishAction(vm, result),
                enabled = !vm.finishing,
                modifier = Modifier.fillMaxWidth().padding(12.dp),
            ) { Text(if (vm.finishing) "Отправка…" else "Завершить") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 12.dp)) {
            Text("Склад: ${vm.warehouseLabel}", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = vm.manualInput,
                    onValueChange = ManualInputChangeAction(vm),
                    label = { Text("Штрихкод вручную") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { vm.submitManual() }),
                    modifier = Modifier.weight(1f),
                )
                Button(onClick = SubmitManualAction(vm), modifier = Modifier.padding(start = 8.dp)) { Text("Добавить") }
            }
            vm.feedback?.let { f ->
                Text(
                    f.text,
                    color = if (f.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(vertical = 4.dp).clickable { vm.clearFeedback() },
                )
            }
            vm.unknownBarcode?.let { code ->
                Button(onClick = StartCreateItemAction(vm)) { with(CreateItemLabel(code)) { Label() } }
            }
            if (photos.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = PhotoRowContent(photos, lines, vm))
            }
            LazyColumn(Modifier.weight(1f)) {
                items(
                    count = shown.size,
                    key = LineKeyLookup(LineIdSelector, shown),
                    contentType = LineContentTypeLookup(NullLineContentType, shown),
                ) { index ->
                    LineRow(vm, shown[index], LineTapAction(shown[index], editing, actionLine))
                    HorizontalDivider()
                }
            }
        }
    }

    editing.value?.let { line ->
        QtyDialog(
            line = line,
            onSave = { qty, price ->
                editing.value = null
                vm.setLineQty(line.id, qty)
                if (line.price != null && price != null) vm.setLinePrice(line.id, price)
            },
            onDismiss = { editing.value = null },
        )
    }
    actionLine.value?.let { line ->
        AlertDialog(
            onDismissRequest = { actionLine.value = null },
            title = { Text(line.name) },
            text = {
                Column {
                    TextButton(onClick = { actionLine.value = null; editing.value = line }) { Text("Изменить количество") }
                    if (vm.features.lineComments) {
                        TextButton(onClick = { actionLine.value = null; commentLine.value = line }) { Text("Комментарий") }
                    }
                    if (vm.features.photos) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = { actionLine.value = null; capturePhoto(line.id) }, content = addPhotoIcon)
                            Text("Фото строки")
                        }
                    }
                    TextButton(onClick = { actionLine.value = null; vm.deleteLine(line.id) }) { deleteRowText() }
                }
            },
            confirmButton = { TextButton(onClick = { actionLine.value = null }) { Text("Закрыть") } },
        )
    }
    commentLine.value?.let { line ->
        CommentDialog(
            initial = line.comment.orEmpty(),
            onSave = { commentLine.value = null; vm.setLineComment(line.id, it) },
            onDismiss = { commentLine.value = null },
        )
    }
    vm.pricePrompt?.let { prompt ->
        PriceDialog(prompt, onConfirm = vm::confirmPrice, onDismiss = vm::dismissPricePrompt)
    }
    vm.seriesPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = vm::dismissSeriesPrompt,
            title = { Text("Серия: ${prompt.item.name}") },
            text = { LazyColumn(Modifier.heightIn(max = 360.dp), content = SeriesItems(prompt.series, vm::confirmSeries)) },
            confirmButton = { TextButton(onClick = vm::dismissSeriesPrompt) { Text("Отмена") } },
        )
    }
    if (vm.showCreateDialog) {
        CreateItemDialog(
            barcode = vm.unknownBarcode.orEmpty(),
            busy = vm.creatingItem,
            errorText = vm.createItemError,
            onCreate = vm::createItem,
            onDismiss = vm::dismissCreateItem,
        )
    }
    if (vm.discrepancyConfirmationRequired) {
        AlertDialog(
            onDismissRequest = DismissDiscrepancyConfirmationAction(vm),
            title = discrepanciesTitle,
            text = {
                Column {
                    Text("Факт не совпадает с планом. Укажите причину, чтобы провести документ.")
                    OutlinedTextField(
                        value = discrepancyReason.value,
                        onValueChange = DiscrepancyReasonChange(discrepancyReason),
                        placeholder = reasonPlaceholder,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            },
            confirmButton = {
                Button(onClick = FinishWithDiscrepancyAction(vm, discrepancyReason, result), content = confirmAndSendLabel)
            },
            dismissButton = { TextButton(onClick = DismissDiscrepancyConfirmationAction(vm), content = returnLabel) },
        )
    }
    vm.planRefreshedNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = DismissPlanRefreshedNoticeAction(vm),
            title = taskChangedTitle,
            text = { Text(notice) },
            confirmButton = { TextButton(onClick = DismissPlanRefreshedNoticeAction(vm)) { Text("Понятно") } },
        )
    }
    result.value?.let { r ->
        ResultDialog(r, onClose = { result.value = null; onFinished() })
    }
}

/** Строка документа: факт/план, серия, цена, остаток, комментарий. */
@Composable
private fun LineRow(vm: OperationScanViewModel, line: DraftLineEntity, onTap: () -> Unit) {
    val off = line.qtyPlan != null && line.qty != line.qtyPlan
    Column(Modifier.fillMaxWidth().clickable(onClick = onTap).padding(vertical = 8.dp)) {
        Text(line.name, fontWeight = FontWeight.Medium)
        val plan = line.qtyPlan?.let { " / план ${formatQtyShort(it)}" }.orEmpty()
        Text(
            "Факт: ${formatQtyShort(line.qty)} ${line.unitName}$plan",
            color = if (off) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        )
        line.seriesNumber?.let { Text("Серия: $it", style = MaterialTheme.typography.bodySmall) }
        line.price?.let { Text("Цена: ${formatQtyShort(it)}", style = MaterialTheme.typography.bodySmall) }
        val stock = line.stockOnWarehouse
        if (!vm.hideStock && stock != null) {
            val diff = if (vm.showInventoryDifference) " · разница ${formatQtyShort(line.qty - stock)}" else ""
            Text("Остаток: ${formatQtyShort(stock)}$diff", style = MaterialTheme.typography.bodySmall)
        }
        line.comment?.let { Text("💬 $it", style = MaterialTheme.typography.bodySmall) }
    }
}

/** Миниатюра фото с подписью (строка или «документ») и кнопкой удаления. */
@Composable
internal fun PhotoThumb(path: String, label: String, onDelete: () -> Unit) {
    val bitmap = remember(path) {
        runCatching {
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
        }.getOrNull()
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(64.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
            bitmap?.let { Image(it, label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            IconButton(onClick = onDelete, modifier = Modifier.size(24.dp).align(Alignment.TopEnd), content = deletePhotoIcon)
        }
        Text(label, style = MaterialTheme.typography.labelSmall)
    }
}

/** Комментарий к строке. */
@Composable
private fun CommentDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val text = remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Комментарий к строке") },
        text = { OutlinedTextField(value = text.value, onValueChange = CommentDialogTextChange(text)) },
        confirmButton = { TextButton(onClick = CommentDialogSaveAction(onSave, text)) { Text("Сохранить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Цена отсканированного товара (переоценка, приход без документа). */
@Composable
private fun PriceDialog(prompt: PricePrompt, onConfirm: (Double) -> Unit, onDismiss: () -> Unit) {
    var text by remember(prompt) { mutableStateOf(prompt.currentPrice?.let(::formatQtyShort).orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Цена: ${prompt.item.name}") },
        text = {
            Column {
                prompt.currentPrice?.let { Text("Текущая цена: ${formatQtyShort(it)}") }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Новая цена") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
                )
            }
        },
        confirmButton = {
            TextButton(enabled = parseNumber(text) != null, onClick = { parseNumber(text)?.let(onConfirm) }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Итог отправки документа. */
@Composable
private fun ResultDialog(result: OperationResult, onClose: () -> Unit) {
    val title = when (result.status) {
        OperationStatus.POSTED -> "Документ проведён"
        OperationStatus.CREATED -> "Документ создан"
        OperationStatus.PARTIAL -> "Документ принят частично"
        OperationStatus.ERROR -> "Ошибка проведения"
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column {
                result.documentNumber?.let { Text("№ $it") }
                result.message?.let { Text(it) }
                result.lineResults.filter { it.message != null }.forEach { Text("• ${it.status}: ${it.message}") }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("OK") } },
    )
}
