/*
 * Backs a ListView of policies grouped under category headers. addPolicy and removePolicy update
 * the list of known categories and a map from category key to its policies. Each change then calls
 * rebuildItems, which flattens them into displayItems: categories sorted, and each non-empty
 * category followed by its sorted policies. getView, getItemViewType and isEnabled all read that
 * flat list and tell headers from policies by runtime type.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PolicyCategory> categories = new ArrayList<PolicyCategory>();

    /**
     * Keyed by category key. Policies added without a category are filed under a fixed internal
     * key.
     */
    private Map<String, List<PolicyItem>> policiesByCategory = new HashMap<String, List<PolicyItem>>();

    /**
     * Holds PolicyCategory headers and PolicyItem rows in display order. It is cleared and
     * refilled on every change.
     */
    private List<Object> displayItems = new ArrayList<Object>();

    public PolicyAdapter(Context context) {
        inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * Empty categories are skipped, so a category whose last policy is removed also loses its
     * header. Sorting works in place on both categories and each policy list. For example, A(order
     * 2) holding [p] and B(order 1) holding [q, r] give [B, q, r, A, p] when q sorts before r.
     */
    private void rebuildItems(){
        displayItems.clear();
        
        Collections.sort(categories);
        
        for(PolicyCategory category : categories){
            List<PolicyItem> list = policiesByCategory.get(category.key);
            if (list.size() > 0) {
                displayItems.add(category);
                Collections.sort(list);
                for (PolicyItem policyItem : list) {
                    displayItems.add(policyItem);
                }
            }
        }
        
        notifyDataSetChanged();
    }
    
    public void addPolicy(PolicyCategory category, PolicyItem policy) {
        // Categories compare by key, so a second instance with the same key reuses the existing
        // entry and list. The first instance's title and order stay in use for display and
        // sorting.
        if (category != null && !categories.contains(category)) {
            categories.add(category);
            policiesByCategory.put(category.key, new ArrayList<PolicyItem>());
        }
        
        String categoryKey;
        if (category == null) {
            categoryKey = "_null_category_key";
            if (!policiesByCategory.containsKey(categoryKey)) {
                policiesByCategory.put(categoryKey, new ArrayList<PolicyItem>());
            }
        } else{
            categoryKey = category.key;
        }

        List<PolicyItem> list = policiesByCategory.get(categoryKey);
        // Policies compare by key, so adding a policy whose key is already present keeps the old
        // instance.
        if (!list.contains(policy)) {
            list.add(policy);
        }

        rebuildItems();
    }
    
    /**
     * Returns the first policy whose key equals policyKey across all lists, including the one for
     * policies without a category, or null if there is none.
     */
    public PolicyItem findPolicy(String policyKey) {
        for (String categoryKey : policiesByCategory.keySet()) {
            List<PolicyItem> list = policiesByCategory.get(categoryKey);
        
            for (PolicyItem policyItem : list) {
                if( policyItem.key.equals(policyKey) ) {
                    return policyItem;
                }
            }
        }
        
        return null;
    }

    /**
     * The break leaves only the inner loop, so scanning continues through later categories and the
     * last match found is the one removed. rebuildItems runs even when nothing matched.
     */
    public void removePolicy(String policyKey) {
        String categoryKey = null;
        PolicyItem itemToDelete = null;

        for (String key : policiesByCategory.keySet()) {
            List<PolicyItem> list = policiesByCategory.get(key);
        
            for (PolicyItem policyItem : list) {
                if( policyItem.key.equals(policyKey) ) {
                    categoryKey = key;
                    itemToDelete = policyItem;
                    break;
                }
            }
        }
        
        if (categoryKey != null && itemToDelete != null) {
            policiesByCategory.get(categoryKey).remove(itemToDelete);
        }

        rebuildItems();
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public Object getItem(int position) {
        return displayItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        // Returns 0 for headers and 1 for policies, matching the count of 2 from getViewTypeCount,
        // so ListView only recycles views of the same kind.
        Object obj = getItem(position);
        
        if (obj instanceof PolicyCategory) {
            return 0;
        } else if(obj instanceof PolicyItem) {
            return 1;
        }
        
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = getItem(position);

        // Inflates only when no recycled view is given. Type routing means a recycled convertView
        // already matches the kind of obj.
        if (convertView == null) {
            if (obj instanceof PolicyCategory) {
                convertView = inflater.inflate(R.layout.policy_category_list_item, null);
                PolicyCategoryViewHolder holder = new PolicyCategoryViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title_text);
                convertView.setTag(holder);
            } else if (obj instanceof PolicyItem) {
                convertView = inflater.inflate(R.layout.policy_list_item, null);
                PolicyItemViewHolder holder = new PolicyItemViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title_text);
                holder.description = (TextView)convertView.findViewById(R.id.desc_text);
                holder.icon = (ImageView)convertView.findViewById(R.id.right_image);
                convertView.setTag(holder);
            }
        }
        
        // The holder stored as the tag at inflation chooses which binding branch runs.
        Object tag = convertView.getTag();
        if (tag != null) {
            if (tag instanceof PolicyCategoryViewHolder) {
                PolicyCategory category = (PolicyCategory)obj;
                PolicyCategoryViewHolder holder = (PolicyCategoryViewHolder)tag;

                holder.title.setText(category.title);
            } else if (tag instanceof PolicyItemViewHolder) {
                PolicyItem item = (PolicyItem)obj;
                PolicyItemViewHolder holder = (PolicyItemViewHolder)tag;
                holder.title.setText(item.title);
                
                // An empty description is hidden rather than left blank, so recycled rows don't
                // show old text.
                if (!TextUtils.isEmpty(item.description)) {
                    holder.description.setText(item.description);
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    holder.description.setVisibility(View.GONE);
                }
                
                // icon type
                int iconType = item.iconType;
                // Only icon types 4 and 2 show an icon, each with its own drawable. Every other
                // value hides the icon.
                if (iconType == 4) {
                    holder.icon.setImageResource(R.drawable.icn_viewmore);
                    holder.icon.setVisibility(View.VISIBLE);
                } else if(iconType == 2) {
                    holder.icon.setImageResource(R.drawable.icn_warning);
                    holder.icon.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Only policy rows are clickable; category headers are disabled.
        Object item = getItem(position);
        return item instanceof PolicyItem;
    }
    
    @Override
    public int getViewTypeCount() {
        // policy category and policy item
        return 2;
    }

    static class PolicyCategoryViewHolder {
        TextView title;
    }
    
    static class PolicyItemViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }
}
