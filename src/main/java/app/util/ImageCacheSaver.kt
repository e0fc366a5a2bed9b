/*
 * Writes images into the application cache directory and returns the resulting path. Base64 text
 * is split at a comma, decoded and passed to FileUtility.createFile. A bitmap is JPEG-compressed
 * in memory, lowering the quality until the output is under 1 MiB, then written with a
 * FileOutputStream. Failure shows as an empty string for Base64 input and as null for bitmaps.
 */
package app.util

import android.graphics.Bitmap
import android.util.Base64
import app.log.LogUtil
import com.telravio.directcontrol.IdentityApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImageCacheSaver {

    companion object {
        private const val tag = "SaveImageFromBytestToCache"

        fun decodeBase64Payload(base64String: String): ByteArray {
            // Expects exactly one comma, with the payload after it, as in a data URI prefix; input
            // with no comma or with several commas yields an empty array.
            val imageStrings = base64String.split(",")
            if (imageStrings.size == 2) {
                return Base64.decode(imageStrings[1], Base64.DEFAULT)
            }
            return ByteArray(0)
        }

        fun getCacheDirectory(): File {
            return IdentityApplication.getInstance().cacheDir
        }

        // returns file path of the saved file, if file doesn't exist returns empty string
        fun saveBase64ToCache(base64String: String, fileName: String) : String {
            val decodedBytes = decodeBase64Payload(base64String)
            val imagePath = getCacheDirectory().absolutePath + "/" + fileName
            // An empty decode skips file creation, so malformed input returns an empty string
            // without touching the disk.
            if (decodedBytes.isNotEmpty() && FileUtility.createFile(decodedBytes, imagePath)){
                return imagePath
            }
            return ""
        }

        // returns file path of the saved bitmap, if file doesn't exist returns null
        fun saveBitmapToCache(bitmap: Bitmap, fileName: String) : String? {
            try {
                val imagePath = getCacheDirectory().absolutePath + "/" + fileName
                val byteArrayOutputStream = ByteArrayOutputStream()
                var quality = 100

                do {
                    // Resetting the stream throws away the previous attempt, so it holds only the
                    // latest compression.
                    byteArrayOutputStream.reset()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
                    // Integer division gives whole MiB, so the loop ends only once the output is
                    // below 1,048,576 bytes. For example, 2,500,000 bytes gives 2 and the loop
                    // retries 5 quality points lower, while 900,000 gives 0 and the loop exits.
                    val currentImageSize = byteArrayOutputStream.toByteArray().size / 1024 / 1024
                    LogUtil.debug(tag, "Save bitmap current image size $currentImageSize")
                    quality -= 5
                } while (currentImageSize >= 1)

                // Writes the last compressed bytes as they are; use closes the file even when
                // writing throws.
                FileOutputStream(imagePath).use { byteArrayOutputStream.writeTo(it) }
                LogUtil.debug(tag, "Save bitmap completed with image path $imagePath")
                return imagePath

            } catch (ex: IOException) {
                LogUtil.debug(tag, "Save thrown error ${ex.message}")
                ex.printStackTrace()
            }
            LogUtil.debug(tag, "Save bitmap failed")
            return null
        }
    }
}
