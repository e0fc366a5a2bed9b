/*
 * Binds secured items and their section headers into swipeable rows on top of the base binding
 * adapter. Item rows get the item and listener through data binding. They lose swiping when the
 * item is shared with the user, and show a generic type title when the description is empty.
 * Header rows show a plural type name with a count. A SwipeStateHelper, built with this adapter as
 * its manager, receives each bound row's root and handles closing open rows.
 */
package app.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SecuredItemBinding
import app.databinding.TextItemBinding
import app.device.model.AlroVanHeaderInfo
import app.swipe.ItemStateListener
import app.swipe.SwipeItemManager
import app.swipe.SwipeStateHelper
import app.util.ItemType
import com.telravio.android.rest.data.SecuredItemsInfo
import com.telravio.mdm.samsung.R

// Adapter for the list of secured items, grouped under section headers
class SecuredItemsAdapter(context: Context, private val listener: SecuredItemsListener)
    : AlroVanBaseAdapter<SecuredItemBinding, TextItemBinding, SecuredItemsInfo>(context), SwipeItemManager, ItemStateListener  {

    private val itemLayoutId : Int
    private val headerLayoutId: Int
    private val swipeHelper : SwipeStateHelper

    init {
        itemLayoutId = R.layout.secureitemslistitem
        headerLayoutId = R.layout.secureitemlistheader
        swipeHelper = SwipeStateHelper(this)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Item rows must hold a SecuredItemsInfo; header rows are bound separately in
        // bindSpecialViewHolder.
        val item = items[position].value as SecuredItemsInfo

        val binding = (viewHolder as BindingViewHolder<SecuredItemBinding>).binding
        binding.setItem(item)
        binding.setListener(listener)
        binding.executePendingBindings()

        // By default, swiping is enabled
        binding.swipeLayout.setSwipeEnabled(true)

        // A null sharedWithMe counts as not shared, so the row stays swipeable.
        if (item.sharedWithMe ?: false) {
            binding.swipeLayout.setSwipeEnabled(false)
        } else {
            // The selection state is read but does not change the swipe setting
            val enabled = binding.getListener()?.getSelectionState()?.value ?: true
        }

        if (item.securedItemType != null) {
            val type = ItemType.valueOf(item.securedItemType!!)
            // Only an empty description is replaced; a null description leaves the text as bound,
            // and a filled one is kept.
            if (item.description?.isEmpty() ?: false) {
                if (type == ItemType.SecureNote) {
                    binding.descriptionText.text =
                            binding.descriptionText.context.getString(R.string.secure_notes_title)
                } else {
                    binding.descriptionText.text =
                            binding.descriptionText.context.getString(R.string.secure_password_title)
                }
            }
        }
        swipeHelper.bindView(binding.root, position)

    }

    /**
     * Builds a header title from the section type. For example, "Password" with count 3 gives the
     * plural password string followed by " (3)", and any other type yields an empty title.
     */
    private fun getSectionTitle(type: String, count: Int): String {
        var title = ""
        if (type == "Password") {
            title = context.getString(R.string.secure_password_title_plural)
            title += " ($count)"
        } else if (type == "SecureNote") {
            title = context.getString(R.string.secure_notes_title_plural)
            title += " ($count)"
        }

        return title
    }

    override fun bindSpecialViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Use the header view to display the item header
        val binding = (viewHolder as BindingViewHolder<TextItemBinding>).binding
        val item = getItems()[position].value as AlroVanHeaderInfo
        binding.setText(getSectionTitle(item.title, item.count))
    }

    /**
     * Every row uses the same swipe layout id, whatever the position.
     */
    override fun getSwipeLayoutId(position: Int): Int {
        return R.id.alrovanSwipe
    }

    override fun getItemLayoutId(): Int {
        return itemLayoutId
    }

    override fun getHeaderLayoutId(): Int {
        return headerLayoutId
    }

    override fun closeAllItems() {
        swipeHelper.closeAllItems()
    }

}
