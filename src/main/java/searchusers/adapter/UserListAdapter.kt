package searchusers.adapter

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.adapter.AlroVanBaseAdapter
import app.adapter.BindingViewHolder
import app.credential.CredentialItem
import app.databinding.CredentialBinding
import app.presenter.CredentialPresenter
import com.telravio.android.rest.data.AdapterItemBase
import com.telravio.mdm.samsung.R

/** Rows of the user search: one checkable CredentialItem each, taps go to the presenter. */
class UserListAdapter(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val presenter: CredentialPresenter
) : AlroVanBaseAdapter<CredentialBinding, CredentialBinding, AdapterItemBase>(context) {

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val binding = (viewHolder as BindingViewHolder<CredentialBinding>).binding
        binding.lifecycleOwner = lifecycleOwner
        binding.setItem(items[position].value as CredentialItem)
        binding.setPresenter(presenter)
        binding.executePendingBindings()
    }

    override fun getItemLayoutId(): Int = R.layout.search_user_list_item

    override fun getHeaderLayoutId(): Int = R.layout.search_user_list_item
}
