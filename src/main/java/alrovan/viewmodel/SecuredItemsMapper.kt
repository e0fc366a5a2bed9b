/*
 * Maps a SecuredItemsInfo to its key set for a KeyExtractor: one AlroVanHeaderInfo built from the
 * item's securedItemType, passed twice, with 0.
 */
package alrovan.viewmodel

import app.appmanager.KeyExtractor
import app.device.model.AlroVanHeaderInfo
import com.telravio.android.rest.data.SecuredItemsInfo

class SecuredItemsMapper : KeyExtractor<AlroVanHeaderInfo, SecuredItemsInfo> {
    public override fun extractKeys(item: SecuredItemsInfo): Set<AlroVanHeaderInfo> {

        // Both !! operators throw NullPointerException when securedItemType is null, so the item
        // must carry a type.
        val secureHeaderInfo =
            AlroVanHeaderInfo(
                item.securedItemType!!,
                item.securedItemType!!,
                0
            )

        var secureHeaderSet: MutableSet<AlroVanHeaderInfo> = LinkedHashSet();
        secureHeaderSet.add(secureHeaderInfo);

        return secureHeaderSet
    }
}
