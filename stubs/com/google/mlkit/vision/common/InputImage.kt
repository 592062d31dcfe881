// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common, Google ML Kit), which cannot
// run on the JVM. Only fromMediaImage, as core/scanner/BarcodeAnalyzer calls it: takes the
// luminance (Y) plane of a YUV_420_888 camera frame and turns it upright by rotationDegrees,
// as ML Kit does, for the zxing decoder behind the BarcodeScanning stand-in.
package com.google.mlkit.vision.common

import android.graphics.ImageFormat
import android.media.Image

class InputImage private constructor(
    internal val luminance: ByteArray,
    internal val width: Int,
    internal val height: Int,
) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(image.format == ImageFormat.YUV_420_888) { "Unsupported image format ${image.format}" }
            val plane = image.planes[0]
            val buffer = plane.buffer
            var w = image.width
            var h = image.height
            var data = ByteArray(w * h)
            for (y in 0 until h) for (x in 0 until w) {
                data[y * w + x] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
            }
            // Each step turns the picture 90° clockwise.
            repeat((rotationDegrees / 90).mod(4)) {
                val out = ByteArray(data.size)
                for (y in 0 until h) for (x in 0 until w) out[x * h + (h - 1 - y)] = data[y * w + x]
                data = out
                w = h.also { h = w }
            }
            return InputImage(data, w, h)
        }
    }
}
