package com.lorvotix.mobile1c.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorvotix.mobile1c.core.scanner.BarcodeAnalyzer
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.core.scanner.ScannerHub
import com.lorvotix.mobile1c.stubs.FileCamera
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Сканирование камерой: запрашивает разрешение CAMERA, гонит кадры через [BarcodeAnalyzer],
 * первый код, прошедший [payloadFilter] (null — любой), отдаёт в [scanner] (источник CAMERA)
 * и возвращается назад. Код, не прошедший фильтр, пропускается, сканирование продолжается.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScannerScreen(
    scanner: ScannerHub,
    onBack: () -> Unit,
    payloadFilter: ((String) -> Boolean)? = null,
) {
    val context = LocalContext.current
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    val currentOnBack by rememberUpdatedState(onBack)
    val currentFilter by rememberUpdatedState(payloadFilter)

    if (granted) {
        DisposableEffect(scanner) {
            val mainExecutor = ContextCompat.getMainExecutor(context)
            val analysisExecutor = Executors.newSingleThreadExecutor()
            val submitted = AtomicBoolean(false)
            val analyzer = BarcodeAnalyzer { code ->
                // Кадры идут дальше, пока экран открыт: отдаём только первый подходящий код.
                if (currentFilter?.invoke(code) != false && submitted.compareAndSet(false, true)) {
                    mainExecutor.execute {
                        scanner.submit(code, ScanSource.CAMERA)
                        currentOnBack()
                    }
                }
            }
            // На устройстве здесь к жизненному циклу привязывается CameraX с ImageAnalysis.
            val camera = FileCamera.bind(analysisExecutor, analyzer)
            onDispose {
                camera.close()
                analysisExecutor.shutdown()
            }
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Сканирование камерой") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(if (granted) "Наведите камеру на код" else "Нет разрешения на камеру")
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { BackLabel() }
                Button(onClick = onBack, modifier = Modifier.weight(1f)) { ReadyLabel() }
            }
        }
    }
}
