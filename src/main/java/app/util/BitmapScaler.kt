/*
 * Scales a bitmap to fit inside a width by height box while keeping its aspect ratio. If either
 * bound is zero or negative, the input bitmap is returned unchanged.
 */
package app.util

import android.graphics.Bitmap

class BitmapScaler {
    fun scaleToFit(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        if (maxHeight <= 0 || maxWidth <= 0){
            return image
        }
        val aspectRatio: Float = image.width.toFloat() / image.height.toFloat()
        var finalWidth = maxWidth
        var finalHeight = maxHeight

        // When the box is relatively wider than the image, height limits the result, so the width
        // is derived from the height. Otherwise the height is derived from the width. For example,
        // 400x200 into 300x300 has a box ratio of 1.0, which is not above 2.0, so the height
        // becomes 300/2 and the result is 300x150; toInt truncates any fraction.
        if (maxWidth.toFloat() / maxHeight.toFloat() > aspectRatio) {
            finalWidth = (maxHeight.toFloat() * aspectRatio).toInt()
        } else {
            finalHeight = (maxWidth.toFloat() / aspectRatio).toInt()
        }

        val scaledBitmap = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true)

        return scaledBitmap
    }
}
