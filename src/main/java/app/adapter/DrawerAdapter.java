/*
 * Backs a drawer ListView with DrawerItem rows kept in ascending sortIndex order. The constructor
 * keeps the caller's list object and sorts it in place, and addItem sorts again after each insert.
 * Lookup and removal go by itemId through a linear scan. getView inflates a row once, stores its
 * view holder as the view's tag and reuses that holder when the view is recycled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DrawerItem> items;

    public DrawerAdapter(Context context, List<DrawerItem> items) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // Sorting here also reorders the caller's list, because the same list object is stored.
        sortItems();
    }

    private void sortItems() {
        // Null entries sort before every non-null item, and non-null items sort by ascending
        // sortIndex; for example, indexes 3 and 1 put the index-1 item first.
        Collections.sort(this.items, new Comparator<DrawerItem>() {
            @Override
            public int compare(DrawerItem o1, DrawerItem o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }

                if (o1 != null && o2 == null) {
                    return 1;
                } else if (o1 == null) {
                    return -1;
                } else {
                    return o1.sortIndex - o2.sortIndex;
                }
            }
        });
    }

    public void addItem(DrawerItem item) {
        // contains relies on DrawerItem.equals, which compares only itemId. A second item with an
        // existing id is therefore ignored even if its title or badge differ.
        if (!this.items.contains(item)) {
            this.items.add(item);
            // The item is appended at the end, so sorting again moves it to its sortIndex place
            // before the views are told.
            sortItems();
            notifyDataSetChanged();
        }
    }

    public boolean containsId(long itemId) {
        int index = indexOfId(itemId);
        return index >= 0;
    }

    public DrawerItem findById(long itemId) {
        for (DrawerItem item : this.items) {
            if (item.itemId == itemId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the first position whose itemId matches, or -1 if none does; containsId and
     * removeById build on it.
     */
    public int indexOfId(long itemId) {
        for (int i = 0; i < this.items.size(); i++) {
            DrawerItem item = this.items.get(i);
            if (item.itemId == itemId) {
                return i;
            }
        }

        return -1;
    }

    public void removeById(long itemId) {
        int index = indexOfId(itemId);

        if (index >= 0) {
            // Removing by index keeps the other items in order, so no new sort is needed.
            this.items.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        // -1 marks a position with no item.
        return item == null ? -1 : ((DrawerItem) item).itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new view is inflated and given a holder; a recycled convertView already carries
        // its holder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

            DrawerViewHolder holder = new DrawerViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);
            holder.name = (TextView) convertView.findViewById(R.id.name_text);
            holder.badge = (TextView) convertView.findViewById(R.id.badge_text);

            convertView.setTag(holder);
        }

        DrawerViewHolder holder = (DrawerViewHolder) convertView.getTag();
        if (holder != null) {
            DrawerItem item = (DrawerItem) getItem(position);

            holder.icon.setImageResource(item.iconRes);
            holder.name.setText(item.title);
            // Example: a badgeCount of 3 shows "3", while 0 or a negative count hides the badge.
            // Hiding it here also clears a badge left on a recycled view.
            if (item.badgeCount > 0) {
                holder.badge.setText(String.valueOf(item.badgeCount));
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    static class DrawerViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView badge;
    }
}
