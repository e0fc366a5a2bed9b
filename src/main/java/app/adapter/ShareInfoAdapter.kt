/*
 * Shows one secure item's detail screen: a header for the item itself, collapsible ShareInfo and
 * CustomFields section headers, and rows for custom fields or shared permissions. setItems scans
 * the list for the SecureItem and stores its share and custom field counts, which the section
 * headers later show. Header rows forward toggles and permission clicks to the
 * SecureItemActionListener and adjust arrows, dividers and visibility on the binding. When
 * shareInfoPending is set, the first bound ShareInfo header expands itself once.
 */
package app.adapter

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseListAdapter.ListItem
import app.databinding.SecureItemDetailBinding2
import app.databinding.SecureItemDetailBindingBase
import app.util.ItemType
import app.util.SharePermissionMapper
import com.telravio.android.rest.data.pojo.alrovan.CustomFieldsItem
import com.telravio.android.rest.data.pojo.alrovan.SecureItem
import com.telravio.android.rest.data.pojo.alrovan.SharedPermissionsItem
import com.telravio.mdm.samsung.R
import alrovan.viewmodel.SecureItemSection

class ShareInfoAdapter(
    context: Context,
    private val listener: SecureItemActionListener,
    private var shareInfoPending: Boolean
) :
    AlroVanBaseAdapter<SecureItemDetailBinding2, SecureItemDetailBindingBase, SecureItem>(context)
{

    private val shareLayoutId: Int
    private val headerLayoutId: Int

    /**
     * Filled by setItems from the SecureItem's result; both stay 0 when it is missing.
     */
    private var shareCount = 0
    private var customFieldsCount = 0

    init {
        shareLayoutId = R.layout.secureitem_customfields_shareview
        headerLayoutId = R.layout.secureitemview_header
    }

    fun getListener() : SecureItemActionListener {
        return listener
    }

    /**
     * One flag for the whole adapter, set by whichever section was toggled last.
     */
    private var headerExpanded = false

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val binding = (viewHolder as BindingViewHolder<SecureItemDetailBinding2>).binding

        val result = items[position].value

        // Both variables are cleared first, so a recycled holder never keeps the other kind of
        // row's data.
        binding.setCustomFieldsItem(null)
        binding.setSharedPermissionsItem(null)

        if (result is CustomFieldsItem) {
            binding.setCustomFieldsItem(result)
            binding.setShowDetails(false)
        } else {
            // Display the share related permissions
            val item = result as SharedPermissionsItem
            val itemType = ItemType.fromName(item.itemType)
            val viewPasswordRight = item.viewPassword

            binding.setSharedPermissionsName(SharePermissionMapper.getItemActionLabel(itemType, viewPasswordRight, context))
            binding.setSharedPermissionsItem(item)
        }


        binding.executePendingBindings()
    }

    override fun bindSpecialViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val binding = (viewHolder as BindingViewHolder<SecureItemDetailBindingBase>).binding
        var secureItem: SecureItem
        binding.setTitle("**********")
        val arg : SectionToggleListener = object: SectionToggleListener {
            override fun onHeaderToggle() {
                listener.onHeaderToggle()

                // The current favorite flag picks the direction. When it is not set, the arrow
                // turns to -180 and loading shows. When it is set, the arrow resets and the
                // divider is invisible with shares or visible without them.
                if (!binding.isFavorite) {
                    binding.imageExtra.rotation = -180.0f
                    binding.setLoading(true)
                    // Check if this is the share section
                    if (shareCount == 0) {
                        binding.dividerBottom.visibility = View.GONE
                    }
                } else {
                    binding.imageExtra.rotation = 0.0f
                    binding.setLoading(false)
                    if (shareCount > 0) {
                        binding.dividerBottom.visibility = View.INVISIBLE
                    } else {
                        binding.dividerBottom.visibility = View.VISIBLE
                    }
                }
                binding.setLoading(!binding.isFavorite)
                binding.executePendingBindings()
            }

            override fun onSectionToggle() {
                listener.onSectionToggle()
                // Each section reads its own arrow rotation, so toggling one section does not
                // change the state of the others.
                if (binding.imageStatus.rotation != -180.0f) {
                    binding.imageStatus.rotation = -180.0f
                    headerExpanded = true
                    binding.rootView.visibility = View.INVISIBLE
                } else {
                    binding.imageStatus.rotation = 0.0f
                    headerExpanded = false
                    binding.rootView.visibility = View.VISIBLE
                }
            }
        }

        // Rows are told apart by value: a SecureItem is the item header, while the two sections
        // are matched by identity against the SecureItemSection constants.
        if (items[position].value is SecureItem) {
            secureItem = items[position].value as SecureItem
            binding.setSecureItem(secureItem)
            binding.setPageState(listener)

        } else if (items[position].value === SecureItemSection.ShareInfo) {
            binding.setSubtitle("ShareInfo")
            binding.setViewState(arg)
            binding.setCount(shareCount)
        } else if (items[position].value === SecureItemSection.CustomFields) {

            binding.setSubtitle("CustomFields")
            binding.setViewState(arg)
            binding.setCount(customFieldsCount)
            // The CustomFields header is checked only when the item has at least one share.
            if (shareCount > 0) {
                binding.setChecked(true)
            } else {
                binding.setChecked(false)
            }
        }
        binding.executePendingBindings()

        // Check the loading state flag and expand the ShareInfo item if we needed to wait for the share information
        if (items[position].value === SecureItemSection.ShareInfo && shareInfoPending) {
            val listener = binding.getViewState()
            listener?.onSectionToggle()
            shareInfoPending = false
        }

        binding.executePendingBindings()

        // Listeners are reset on every bind; each one reports the current flag to the listener and
        // then flips a different flag on the binding.
        binding.imageAction.setOnClickListener(View.OnClickListener {
            listener.onPermissionToggled(binding.isChecked)
            binding.setEnabled(!binding.isChecked)
        })
        binding.imageBadge.setOnClickListener(View.OnClickListener {
            listener.onPermissionToggled(binding.isEnabled)
            binding.setVisible(!binding.isEnabled)
        })
    }


    override fun setItems(items: List<ListItem<*>>?) {
        super.setItems(items)

        // Find the custom fields and share entries

        items?.let {
            // If several SecureItems are present, the last one's counts win; a null list keeps the
            // previous counts.
            for (item: ListItem<*> in items) {
                if (item.value is SecureItem) {
                    val secureItem = (item.value as SecureItem)
                    customFieldsCount = secureItem.result?.customFieldsCount ?: 0
                    shareCount = secureItem.result?.shareCount ?: 0
                }
            }
        }
    }
    override fun getItemLayoutId(): Int {
        return shareLayoutId
    }

    override fun getHeaderLayoutId(): Int {
        return headerLayoutId
    }
}
