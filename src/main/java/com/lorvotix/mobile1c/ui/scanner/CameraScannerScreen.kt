/*
 * Scans codes with the back camera. It checks for the CAMERA permission and asks for it if
 * missing, then binds a CameraX ImageAnalysis use case whose frames go to BarcodeAnalyzer on one
 * background thread. The first code that passes the optional filter is submitted to the ScannerHub
 * on the main thread, and the screen then goes back. The DisposableEffect owns the analysis thread
 * and the camera binding and releases both when it leaves composition or when scanner or
 * lifecycleOwner changes.
 */
package com.lorvotix.mobile1c.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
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
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorvotix.mobile1c.core.scanner.BarcodeAnalyzer
import com.lorvotix.mobile1c.core.scanner.ScanSource
import com.lorvotix.mobile1c.core.scanner.ScannerHub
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
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read synchronously at first composition, so an already granted permission skips the system
    // prompt.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The result writes granted, which recomposes into the branch below and starts the camera.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Runs once on entering composition. A denial leaves granted false and is not asked again
    // until the screen is reopened.
    LaunchedEffect(Unit) {
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Lets the long-lived analyzer call the newest onBack and filter without rebinding the camera
    // when the caller passes new lambdas.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentFilter by rememberUpdatedState(payloadFilter)

    if (granted) {
        DisposableEffect(scanner, lifecycleOwner) {
            val mainExecutor = ContextCompat.getMainExecutor(context)
            val analysisExecutor = Executors.newSingleThreadExecutor()
            // Frames keep arriving after a match. compareAndSet lets exactly one code through even
            // when two frames decode before navigation happens.
            val submitted = AtomicBoolean(false)
            // With a null filter, invoke yields null, and null != false, so any code passes. A
            // filter returning false skips the code without setting submitted, so scanning goes
            // on.
            val analyzer = BarcodeAnalyzer { code ->
                // Кадры идут дальше, пока экран открыт: отдаём только первый подходящий код.
                if (currentFilter?.invoke(code) != false && submitted.compareAndSet(false, true)) {
                    // The analyzer runs on analysisExecutor, so submitting and navigating are
                    // posted to the main thread.
                    mainExecutor.execute {
                        scanner.submit(code, ScanSource.CAMERA)
                        currentOnBack()
                    }
                }
            }
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so decoding
            // never queues behind stale frames.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(analysisExecutor, analyzer) }
            val providerFuture = ProcessCameraProvider.getInstance(context)
            var disposed = false
            // The provider arrives asynchronously. The disposed flag stops a late listener from
            // binding the camera after the effect was torn down.
            providerFuture.addListener({
                if (!disposed) {
                    providerFuture.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                }
            }, mainExecutor)
            onDispose {
                disposed = true
                // Unbinds only once the future has completed. If disposal comes first, the
                // disposed flag has already kept the listener from binding.
                if (providerFuture.isDone) providerFuture.get().unbind(analysis)
                // shutdown accepts no new frames but lets an analysis already running finish.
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
                // Both buttons just call onBack; a code is delivered only through the analyzer
                // path.
                Button(onClick = onBack, modifier = Modifier.weight(1f)) { ReadyLabel() }
            }
        }
    }
}
