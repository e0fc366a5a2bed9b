/*
 * Base RecyclerView adapter that inflates data-binding layouts and wraps each in a
 * BindingViewHolder, so subclasses only supply two layout ids and bind rows. onCreateViewHolder
 * picks the header layout for view type 1 and the item layout for every other type. The binding
 * class for each kind of row comes from the BINDING and SECTIONBINDING type parameters.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.adapter.BaseListAdapter.ListItem
import com.telravio.android.rest.data.AdapterItemBase

abstract class AlroVanBaseAdapter<BINDING : ViewDataBinding, SECTIONBINDING : ViewDataBinding, T : AdapterItemBase>(context: Context) :
    BaseListAdapter<ListItem<*>>(context) {

    fun createFooterViewHolder(group: ViewGroup?): RecyclerView.ViewHolder? = null

    /**
     * Inflates the header layout, just like createHeaderViewHolder, and requires a non-null
     * parent.
     */
    override fun createSpecialViewHolder(group: ViewGroup?): RecyclerView.ViewHolder {

        val binding: SECTIONBINDING = DataBindingUtil.inflate(
            LayoutInflater.from(group!!.context),
            getHeaderLayoutId(), group, false
        )
        return BindingViewHolder(binding)

    }
    override fun createItemViewHolder(group: ViewGroup?): BindingViewHolder<BINDING> {
        val binding: BINDING = DataBindingUtil.inflate(
            LayoutInflater.from(group!!.context),
            getItemLayoutId(), group, false
        )
        return BindingViewHolder(binding)

    }

    fun createHeaderViewHolder(group : ViewGroup?): BindingViewHolder<SECTIONBINDING> {
        val binding: SECTIONBINDING = DataBindingUtil.inflate(
            LayoutInflater.from(group!!.context),
            getHeaderLayoutId(), group, false
        )
        return BindingViewHolder(binding)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        type: Int): BindingViewHolder<*> {
        // Type 1 marks a section header row; any other value falls through to an item row.
        return if(type == 1) {
            createHeaderViewHolder(parent)

        } else{
            createItemViewHolder(parent)
        }
    }

    open abstract fun getHeaderLayoutId(): Int
    open abstract fun getItemLayoutId(): Int

}
