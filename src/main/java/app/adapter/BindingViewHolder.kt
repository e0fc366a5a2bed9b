package app.adapter

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * Base view holder for holding layout specific binding class
 */

class BindingViewHolder<BINDING : ViewDataBinding>(val binding : BINDING) :
    RecyclerView.ViewHolder(binding.root) {

}
