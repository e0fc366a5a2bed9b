package alrovan.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.SearchView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import alrovan.viewmodel.AlroVanListViewModel
import app.adapter.SecuredItemsAdapter
import app.adapter.SecuredItemsListener
import app.databinding.IdentityListBinding
import app.util.ItemType
import com.telravio.android.rest.data.SecuredItemsInfo
import com.telravio.directcontrol.alrovan.activity.SecureItemCreateActivity
import com.telravio.directcontrol.alrovan.activity.SecureItemViewActivity
import com.telravio.mdm.samsung.R

/**
 * The vault list of the main screen (FragmentCode.AlroVanListFragment): the user's passwords and
 * secure notes, searched, refreshed, opened, edited, deleted, and created from the add button.
 */
class AlroVanListFragment : Fragment(), SecuredItemsListener {

    private lateinit var binding: IdentityListBinding
    private lateinit var viewModel: AlroVanListViewModel
    private lateinit var adapter: SecuredItemsAdapter
    private val selectionState = MutableLiveData(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.alrovan_list_fragment, container, false)
        viewModel = ViewModelProvider(this).get(AlroVanListViewModel::class.java)
        adapter = SecuredItemsAdapter(requireContext(), this)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.setViewModel(viewModel)
        binding.setListener(adapter)
        binding.identityList.adapter = adapter
        binding.refreshLayout.setOnRefreshListener { viewModel.fetchSecuredItems() }
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                viewModel.searchWithText(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.searchWithText(newText)
                return true
            }
        })
        binding.addButton.setOnClickListener { showCreateChoices(binding.filterCard.visibility != View.VISIBLE) }
        binding.topView.setOnClickListener { showCreateChoices(false) }
        binding.filterCard.setOnClickListener { create(ItemType.Password) }
        binding.searchCard.setOnClickListener { create(ItemType.SecureNote) }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        viewModel.fetchSecuredItems()
    }

    /** filterCard is the create-password card and searchCard the create-note card. */
    private fun showCreateChoices(shown: Boolean) {
        val visibility = if (shown) View.VISIBLE else View.GONE
        binding.topView.visibility = visibility
        binding.filterCard.visibility = visibility
        binding.searchCard.visibility = visibility
    }

    private fun create(type: ItemType) {
        showCreateChoices(false)
        SecureItemCreateActivity.start(requireContext(), null, type, false, 0, null)
    }

    private fun typeOf(item: SecuredItemsInfo): ItemType =
        item.securedItemType?.let { ItemType.valueOf(it) } ?: ItemType.Password

    override fun onItemEdit(item: SecuredItemsInfo) {
        SecureItemCreateActivity.start(requireContext(), item.itemKey, typeOf(item), false, 0, null)
    }

    override fun onItemDelete(item: SecuredItemsInfo) {
        val key = item.itemKey ?: return
        // The view model drops the deleted item from its list and reloads the sections itself.
        viewModel.deleteSecureItem(key)
    }

    override fun onItemMenuClick(view: View, item: SecuredItemsInfo) {
        val menu = PopupMenu(requireContext(), view)
        menu.menu.add(0, 1, 0, R.string.vault_edit_b)
        menu.menu.add(0, 2, 1, R.string.delete)
        menu.setOnMenuItemClickListener {
            if (it.itemId == 1) onItemEdit(item) else onItemDelete(item)
            true
        }
        menu.show()
    }

    override fun onItemSelected(item: SecuredItemsInfo) {
        val key = item.itemKey ?: return
        SecureItemViewActivity.launch(requireContext(), key, typeOf(item))
    }

    override fun getSelectionState(): LiveData<Boolean>? = selectionState
}
