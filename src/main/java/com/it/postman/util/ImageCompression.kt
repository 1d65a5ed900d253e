package com.it.postman.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/** Scales a picture down to at most 1024 px on its longer side and writes it as a JPEG. */
class ImageCompression {

    /** Returns the path of the written file: outputPath, or a file inside it when it is a folder. */
    fun compressImage(imagePath: String?, outputPath: String): String {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        // The first decode reads only the size, no pixels.
        File(imagePath!!).inputStream().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while halving again still leaves 1024 px or more. For 2400 px: 2400/2
        // = 1200 gives sample 2; 2400/4 = 600 stops.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1024) sample *= 2
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        var bitmap = File(imagePath).inputStream().use { BitmapFactory.decodeStream(it, null, options) }!!
        val longer = Math.max(bitmap.width, bitmap.height)
        if (longer > 1024) {
            // Both sides scale by 1024/longer, keeping the aspect ratio: 1200×800 becomes
            // 1024×682.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 1024 / longer, bitmap.height * 1024 / longer, true)
        }
        var out = File(outputPath)
        if (out.isDirectory) out = File(out, "IMG_" + System.currentTimeMillis() + ".jpg")
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return out.absolutePath
    }
}
