/*
 * Scales a bitmap to fit within 1024 by 1024, writes it to the image cache under the given name,
 * and stores the returned file name as the view model's image path.
 */
package alrovan.viewmodel

import android.graphics.Bitmap
import app.util.BitmapScaler
import app.util.ImageCacheSaver
import app.log.LogUtil

@Suppress("FunctionName")
class SaveImageInBackgroundContinuation(
    private val bitmap: Bitmap,
    private val fileName: String,
    private val viewModel: SecureItemCreateEditViewModel,
) {
    suspend operator fun invoke() {
        // If scaling returns null, the work ends silently.
        val scaledBitmap = BitmapScaler().scaleToFit(bitmap, 1024, 1024)
        scaledBitmap?.let {
                val filename = ImageCacheSaver[it, fileName]
                // If the cache write returns null, the image path keeps its previous value.
                filename?.let { name ->
                    LogUtil.debug(viewModel.logTag(), "Save bitmap completed file name $name")
                    viewModel.setImagePath(name)
                }
            }
    }
}
