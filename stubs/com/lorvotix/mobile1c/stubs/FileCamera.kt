// Stand-in for the device camera: on a phone the scanner screen binds CameraX (ProcessCameraProvider
// with an ImageAnalysis use case) and gets YUV_420_888 frames. Here the ProcessCameraProvider
// stand-in (stubs/androidx/camera/lifecycle) starts these frames, made from a picture file, read
// anew for every frame: FileCamera.imageFile (set by a test) or else the system property
// mobile1c.camera.image (a path). They are handed, as CameraX does, to the app's own
// ImageAnalysis.Analyzer on the given executor; the next frame comes only after the analyzer has
// closed the last one. No picture, no frames.
package com.lorvotix.mobile1c.stubs

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import kotlin.concurrent.thread

object FileCamera {
    const val IMAGE_PROPERTY = "mobile1c.camera.image"
    private const val FRAME_INTERVAL_MS = 100L

    @Volatile
    var imageFile: File? = null

    /** Starts the frames; close() stops them. */
    fun bind(executor: Executor, analyzer: ImageAnalysis.Analyzer): AutoCloseable {
        val running = AtomicBoolean(true)
        thread(isDaemon = true, name = "file-camera") {
            while (running.get()) {
                val file = imageFile ?: System.getProperty(IMAGE_PROPERTY)?.let(::File)
                val picture = file?.takeIf { it.isFile }?.let(ImageIO::read)
                if (picture != null) {
                    val closed = CountDownLatch(1)
                    val frame = FrameProxy(YuvImage(picture), closed)
                    try {
                        executor.execute { analyzer.analyze(frame) }
                    } catch (e: Exception) {
                        break // the executor is shut down: the camera was unbound
                    }
                    closed.await()
                }
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        }
        return AutoCloseable { running.set(false) }
    }

    /** A YUV_420_888 frame: luma from the picture's pixels, neutral chroma. */
    private class YuvImage(picture: java.awt.image.BufferedImage) : Image() {
        private val w = picture.width
        private val h = picture.height
        private val time = System.nanoTime()
        private val planes: Array<Plane> = run {
            val luma = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                val rgb = picture.getRGB(x, y)
                val r = rgb shr 16 and 0xFF
                val g = rgb shr 8 and 0xFF
                val b = rgb and 0xFF
                luma[y * w + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
            }
            val chroma = ByteArray(((w + 1) / 2) * ((h + 1) / 2)) { 128.toByte() }
            arrayOf(BytePlane(luma, w), BytePlane(chroma, (w + 1) / 2), BytePlane(chroma.copyOf(), (w + 1) / 2))
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    private class BytePlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    private class FrameProxy(private val image: Image, private val closed: CountDownLatch) : ImageProxy {
        private var crop = Rect(0, 0, image.width, image.height)
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = image.timestamp
            override fun getRotationDegrees() = 0
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        override fun close() {
            image.close()
            closed.countDown()
        }
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, image.width, image.height) }
        override fun getFormat() = image.format
        override fun getHeight() = image.height
        override fun getWidth() = image.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = image.planes.map { plane ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = plane.rowStride
                override fun getPixelStride() = plane.pixelStride
                override fun getBuffer(): ByteBuffer = plane.buffer
            }
        }.toTypedArray()
        override fun getImageInfo() = info
        override fun getImage() = image
    }
}
