// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, with
// camera-camera2 and the device's camera behind it), which can't run on this JVM. It has only the
// members the app calls. bindToLifecycle starts the camera stand-in (FileCamera: frames made from a
// picture file) for each bound ImageAnalysis, handing its frames to the analyzer and executor the
// app set on that use case; unbind, or the lifecycle owner's destruction, stops them. The selector
// is not consulted: there is one camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.lorvotix.mobile1c.stubs.FileCamera
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {

    private val running = mutableMapOf<UseCase, AutoCloseable>()

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val lifecycle = lifecycleOwner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        for (useCase in useCases) {
            if (useCase !is ImageAnalysis || useCase in running) continue
            // ImageAnalysis keeps what setAnalyzer was given in private fields, with no getter.
            val executor = field(useCase, "mSubscribedAnalyzerExecutor") as Executor? ?: continue
            val analyzer = field(useCase, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: continue
            running[useCase] = FileCamera.bind(executor, analyzer)
        }
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
    }

    fun unbind(vararg useCases: UseCase) {
        useCases.forEach { running.remove(it)?.close() }
    }

    private fun field(target: Any, name: String): Any? =
        ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(target)

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
