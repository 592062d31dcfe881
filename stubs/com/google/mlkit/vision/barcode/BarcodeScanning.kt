// Stand-in for ML Kit's barcode scanning API (com.google.mlkit.vision.barcode: BarcodeScanning,
// BarcodeScanner, Barcode), whose native detector cannot run on the JVM. Only the members
// core/scanner/BarcodeAnalyzer calls; the decoding is handed on to the zxing library
// (com.google.zxing:core), all formats, every code in the picture.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner internal constructor() {
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    fun process(image: InputImage): Task<List<Barcode>> = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false,
        )
        val results: Array<Result> = try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            // ML Kit reports "nothing found" as success with an empty list.
            emptyArray()
        }
        Task(results.map { Barcode(it.text) }, null)
    } catch (e: Exception) {
        Task(null, e)
    }
}

class Barcode internal constructor(val rawValue: String?)
