/*
 * Fetches the secured item list from the AlroVan API client and wraps it in an ApiResult, and
 * filters an already fetched list by display name. On a successful fetch, each item with a
 * non-empty icon and a non-null item key gets the string returned by ImageCacheSaver stored in
 * imageUrl. The returned list is therefore the response's own items, changed in place.
 * searchAlroVan makes no network call and works on any list, such as the one from fetchAlroVan's
 * success result.
 */
package app.alrovan

import app.di.ApiResult
import app.log.LogUtil
import app.alrovan.api.AlroVanApi
import app.util.ImageCacheSaver
import app.util.SecureItemError
import com.telravio.android.rest.data.SecuredItemsInfo
import identity.sdk.ValidationException
import java.io.IOException

class AlroVanListUseCase {

    private val tag = "AlroVanListUseCase"

    private val alroVanClient = AlroVanApi()

    fun fetchAlroVan(): ApiResult<List<SecuredItemsInfo>> {
        // Null and failure responses both map to GetAlroVanList; only ValidationException and
        // IOException are caught.
        try {
            val resp = alroVanClient.getAlroVan()
            LogUtil.debug(tag, "fetch secure items got response status ${resp?.success}")
            if (resp != null) {
                return if (resp.success) {
                    // A successful response is expected to carry a result; if result is null, the
                    // !! throws NullPointerException, which neither catch clause handles.
                    val alroVan = resp.result!!.securedItems
                    alroVan.forEach { item ->
                        item.run {
                            val key = itemKey
                            val playResImageUrl = icon
                            if (!playResImageUrl.isNullOrEmpty()) {
                                // The cache file name is the key's first '/'-separated segment
                                // plus '.jpg', so key 'photos/42' gives 'photos.jpg'. Only a null
                                // key fails the size check, since split always yields at least one
                                // element.
                                val imageName = key?.split("/")
                                if ((imageName?.size ?: 0) > 0) {
                                    val mImageUrl = ImageCacheSaver.saveBase64ToCache(
                                        playResImageUrl,
                                        imageName!!.first() + ".jpg"
                                    )
                                    // An empty string from the cache saver leaves the item's
                                    // existing imageUrl untouched.
                                    if (mImageUrl.isNotEmpty()) {
                                        item.imageUrl = mImageUrl
                                    }
                                }
                            }
                        }
                    }
                    ApiResult.success(alroVan)
                } else {
                    LogUtil.debug(
                        tag,
                        "Fetch secure item got failure response"
                    )
                    ApiResult.error(
                        resp.message ?: "",
                        null,
                        SecureItemError.GetAlroVanList
                    )
                }
            } else {
                LogUtil.debug(tag, "Fetching secure items list failed")
                return ApiResult.error("", null, SecureItemError.GetAlroVanList)
            }
        } catch (vex: ValidationException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + vex.message
            )
            vex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetAlroVanList)
        } catch (ex: IOException) {
            LogUtil.debug(
                tag,
                "Exception raised message " + ex.message
            )
            ex.printStackTrace()
            return ApiResult.error("", null, SecureItemError.GetAlroVanList)
        }
    }


    /**
     * Matches displayName as a case-insensitive substring and keeps the input order. Items with a
     * null displayName never match, and an empty searchText matches every item with a non-null
     * name.
     */
    fun searchAlroVan(
        searchText: String,
        secList: List<SecuredItemsInfo>
    ): List<SecuredItemsInfo> {
        LogUtil.debug(tag, "Search secure item by name $searchText")
        val filterList: MutableList<SecuredItemsInfo> = mutableListOf()
        secList.forEach {
            if (it.displayName?.contains(
                    searchText,
                    true
                ) == true
            ) filterList.add(it)
        }
        return filterList
    }
}
