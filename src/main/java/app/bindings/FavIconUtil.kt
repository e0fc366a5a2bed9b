/*
 * Works out an issuer's favicon URL, checks in the background whether an icon comes back for it,
 * and draws a one-letter placeholder icon into a WebImageView. faviconUrl is fixed at construction
 * from issuer. checkFavIconAvailability does its work on a GlobalScope coroutine, so
 * Callback.onResult runs on a background thread rather than the caller's. showFavIcon inflates
 * favicon_layout, puts the issuer's first character in it, renders the layout to a bitmap through
 * renderToBitmap and sets that bitmap with the favicon_bg background.
 */
package app.bindings

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import app.api.ApiProvider
import com.telravio.directcontrol.IdentityApplication
import com.telravio.directcontrol.activity.view.WebImageView
import com.telravio.mdm.samsung.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FavIconUtil(private var issuer: String) {
    private val tag:String = "FAVICONUTIL"
    val faviconUrl: String = buildFavIconUrl(issuer)

    interface Callback{
        fun onResult(issuer:String,isAvailable: Boolean)
    }

    fun checkFavIconAvailability(callback: Callback) {

        // A null byte array or any exception reports false; any non-null result reports true.
        GlobalScope.launch {
           try {
                val apiProvider =  ApiProvider.getInstance(IdentityApplication.getInstance())
                val bitmap: ByteArray? = apiProvider.getIcon(faviconUrl)
                if(bitmap == null){
                    callback.onResult(issuer,false)
                }else{
                    callback.onResult(issuer,true)
                }
            }
            catch (e:Exception){
                callback.onResult(issuer,false)

            }


        }
    }

    // Measures the view at its natural size and draws it into a new bitmap.
    private fun renderToBitmap(rootView: View): Bitmap? {
        rootView.layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // UNSPECIFIED with size 0 lets the view take whatever size its content asks for; a
        // measured width or height of zero would make createBitmap throw.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rootView.layout(0, 0, rootView.measuredWidth, rootView.measuredHeight)
        val bitmap = Bitmap.createBitmap(rootView.measuredWidth, rootView.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        rootView.layout(rootView.left, rootView.top, rootView.right, rootView.bottom)
        rootView.draw(canvas)
        return bitmap
    }

    private fun inflateFavIcon(view: WebImageView): Bitmap? {

        val root: View = LayoutInflater.from(view.context).inflate(R.layout.favicon_layout, null, false)
        // A blank issuer keeps the layout's default text; otherwise, for example, the issuer
        // "name" shows "n".
        if (!issuer.isBlank()) {
            val tv_favtext: TextView = root.findViewById<TextView>(R.id.tv_favChar) as TextView
            val first_char: String = issuer.substring(0, 1)
            tv_favtext.text = first_char
        }

        return renderToBitmap(root)
    }

    fun showFavIcon(iv_brandimage: WebImageView) {

        val bitmap: Bitmap? = inflateFavIcon(iv_brandimage)
        if (bitmap != null) {
            iv_brandimage.background = iv_brandimage.resources.getDrawable(R.drawable.favicon_bg)
            iv_brandimage.setImageBitmap(bitmap)

        }


    }

    companion object {
        /**
         * An issuer without a dot gets ".com" appended, so "name" becomes the domain "name.com",
         * while an issuer containing any dot is passed unchanged; the issuer is not URL-encoded
         * either way.
         */
        fun buildFavIconUrl(issuer: String): String {
            var faviconUrl =
                "https://www.google.com/s2/favicons?sz=64&domain_url=" + issuer + ".com"
            if (issuer.contains(".")) {
                faviconUrl = "https://www.google.com/s2/favicons?sz=64&domain_url=" + issuer
            }
            return faviconUrl
        }
    }
}
