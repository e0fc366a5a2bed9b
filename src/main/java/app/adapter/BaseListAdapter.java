/*
 * Provides a generic RecyclerView adapter over a list of ListItem entries, each tagged as either
 * an ordinary item or a special item. Subclasses supply holder creation and binding for each kind,
 * and the base routes onCreateViewHolder and onBindViewHolder by the viewType that getItemViewType
 * reads from the list. Mutating methods change the shared items list and then send the matching
 * notify call, so the view stays in step. When the adapter is attached to a grid, a span lookup
 * makes special entries fill a whole row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T extends BaseListAdapter.ListItem> extends RecyclerView.Adapter {
	protected Context context;
	protected List<T> items = new ArrayList<T>();
	/**
	 * This is read both when a holder is created and again on each click. Holders created while it
	 * is null get no click handler, so set it before the list first lays out.
	 */
	ItemClickListener itemClickListener;
	
	protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent); 
	protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);
	/**
	 * Returns null by default. A subclass that puts VIEW_SPECIAL items in the list overrides this
	 * to supply their holder.
	 */
	protected RecyclerView.ViewHolder createSpecialViewHolder(ViewGroup parent) {
		return null;
	}
	protected void bindSpecialViewHolder(RecyclerView.ViewHolder holder, int position) {
		
	}
	
	public BaseListAdapter(Context context) {
		this.context = context;
	}	
	
	public interface ItemClickListener {
		public abstract void onItemClick(ListItem item);
	}	
	
	/**
	 * Pairs a value with a view type. The one-argument constructor defaults the type to VIEW_ITEM.
	 */
	public static class ListItem<V> {
		public int viewType;
		public V value;
		
		public ListItem(V value) {
			this(ListItem.VIEW_ITEM, value);
		}
		
		public ListItem(int viewType, V value) {
			this.viewType = viewType;
			this.value = value;
		}

		public static final int VIEW_ITEM = 0;
		public static final int VIEW_SPECIAL = 1;
	}

	public List<T> getItems() {
		return items;
	}
	
	@Override
	public int getItemCount() {
			return items.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null entry is treated as an ordinary item rather than failing.
		T item = items.get(position);
		return item == null ? ListItem.VIEW_ITEM : item.viewType;
	}

	
	public T getItemAt(int position) {
		if (items != null && position >= 0 && position < items.size())
			return items.get(position);
		return null;
	}
	
	/**
	 * Uses the holder's current adapter position, so the lookup follows inserts and removals made
	 * after binding. RecyclerView.NO_POSITION (-1) and any out-of-range position give null.
	 */
	public T getItemForHolder(RecyclerView.ViewHolder holder) {
		int position = holder.getAdapterPosition();
		if (items != null && position >= 0 && position < items.size())
			return items.get(position);
		return null;
	}
	
	public int indexOfItem(T item) {
		return items.indexOf(item);
	}

	public boolean addItem(T item) {
		boolean added = items.add(item);
		// The new item sits at the end, so its index is size - 1. For example, adding to a 3-item
		// list notifies position 3.
		notifyItemInserted(items.size() - 1);
		return added;
	}

	public void insertItem(int index, T item) {
		items.add(index, item);
		notifyItemInserted(index);
	}

	public void removeItemAt(int index) {
		items.remove(index);
		notifyItemRemoved(index);
	}
	
	/**
	 * Found through equals via indexOf, so only the first equal entry is removed. Returns false
	 * and sends no notification when nothing matches.
	 */
	public boolean removeItem(T item) {
		int index = indexOfItem(item);
		if (index >= 0) {
			removeItemAt(index);
			return true;
		}
		return false;
	}
	
	public void clearItems() {
		items.clear();
		// No single-position notify describes a full clear, so the whole data set is marked
		// changed.
		notifyDataSetChanged();
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		// The span lookup is installed only if a GridLayoutManager is already set when the adapter
		// attaches.
		if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
			final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					T item = getItemAt(position);
					// Special items span gridLayoutManager.getSpanCount() columns; others take one.
					return (item != null && item.viewType == ListItem.VIEW_SPECIAL) ? gridLayoutManager.getSpanCount() : 1;
				}
			});
		}
		
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == ListItem.VIEW_SPECIAL)
			bindSpecialViewHolder(holder, position);
		else
			bindItemViewHolder(holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = (viewType == ListItem.VIEW_SPECIAL) ? createSpecialViewHolder(parent) : createItemViewHolder(parent);

		if (itemClickListener != null) {
			final RecyclerView.ViewHolder clickedHolder = holder;
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						// The item is resolved at click time rather than captured at creation,
						// because a recycled holder shows different items over its life.
						T clickedItem = getItemForHolder(clickedHolder);
						if (clickedItem != null)
							itemClickListener.onItemClick(clickedItem);
					}
				}
			});
		}
		
		return holder;
	}

	public void setItem(int index, T item) {
		items.set(index, item);
		notifyItemChanged(index);
	}
	
	/**
	 * Copies the entries into the existing list instead of keeping the caller's list, so the list
	 * returned by getItems stays the same object.
	 */
	public void setItems(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	public void setItemClickListener(ItemClickListener listener) {
		itemClickListener = listener;
	}
	
}
