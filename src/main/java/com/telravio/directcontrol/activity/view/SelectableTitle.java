/*
 * A title view that shows the current item's text. Given more than one SelectableItem, it becomes
 * clickable and opens a single-choice list in a PopupWindow anchored below it. The popup is styled
 * as a dropdown on tablets and as a popup menu otherwise. init inflates the title, a separate
 * ListView and an adapter that draws each row from the matching item. Picking a row updates the
 * title, passes the item's value and position to the OnTitleUpdateListener, and dismisses the
 * popup.
 */
package com.telravio.directcontrol.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import app.util.AppLockUtils;

import com.telravio.mdm.samsung.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SelectableTitle extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    private AlertDialog dialog;
    private TextView filterText;
    private ImageView filterIcon;

    /**
     * Holds the SelectableItem objects themselves; onItemClick casts getItem results back to
     * SelectableItem.
     */
    private ArrayAdapter adapter;
    private Context context;

    /**
     * Created on the first click and reused afterwards, so whichever show method runs first fixes
     * its width and background.
     */
    private PopupWindow popupWindow;
    private List<SelectableItem> items;
    private ListView listView;
    private LayoutInflater inflater;

    private OnTitleUpdateListener titleUpdateListener;

	public SelectableTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * Show the PopupMenu as a Drop down menu for tablets
	 */
	private void showDropdownMenu() {
	    if (popupWindow == null) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.selectable_title_popup_width);
            popupWindow = new PopupWindow(width, LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(listView);
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_dropdown_panel));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.update();
        }
        // Shown below this view, shifted 10 dp to the left and aligned by Gravity.START.
        PopupWindowCompat.showAsDropDown(popupWindow, this, -AppLockUtils.dpToPx(10), 0, Gravity.START);
	}

    /**
     * Show the PopupMenu as a popup menu for smaller devices
     */
    private void showPopupMenu() {
        if (popupWindow == null) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.selectable_title_popup_menu_width);
            popupWindow = new PopupWindow(width, LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(listView);
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pop_up_menu_background));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.update();
        }

        // Uses the same 10 dp offset as the dropdown, but Gravity.TOP alignment and the menu width
        // and background.
        PopupWindowCompat.showAsDropDown(popupWindow, this, -AppLockUtils.dpToPx(10), 0, Gravity.TOP);
    }

    public void init(Context context, AttributeSet attrs) {
        inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.selectable_title, this, true);

	    this.context = context;
        filterText = view.findViewById(R.id.filter_text);
        filterIcon = view.findViewById(R.id.filter_icon);

        setOnClickListener(this);

        // Inflated without a parent so it can later become the popup's content view.
        listView = (ListView)inflater.inflate(R.layout.app_filter_list, null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);

        adapter = new ArrayAdapter(this.context,R.layout.app_filter_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Rows take their text from items by position, so items and the adapter must stay
                // in the same order, which both setters keep by filling the adapter from the same
                // list.
                if (items != null && position < items.size()) {
                    if (v instanceof TextView) {
                        TextView textV = (TextView) v;
                        textV.setText(items.get(position).getDisplayText());
                    }
                }
                return v;
            };
        };
    }

    public void setItemsWithSelectedIndex(List<SelectableItem> items, int selectedIndex) {
        this.items = items;
        // At least one item is required: a single item becomes a fixed title, and an empty list
        // makes items.get(0) throw.
        if (items.size() > 1) {
            adapter.clear();
            adapter.addAll(items);
            listView.setAdapter(adapter);
            // selectedIndex must lie within the list; it sets both the title text and the checked
            // row.
            filterText.setText(this.items.get(selectedIndex).getDisplayText());
            listView.setItemChecked(selectedIndex, true);
            filterIcon.setVisibility(View.VISIBLE);
            this.setClickable(true);
        } else {
            this.setTitle(items.get(0).getDisplayText());
        }
    }

	/** 
	 * Set the items for this selectable title
	 */
	public void setItemsWithSelectedValue(List<SelectableItem> items, String selectedValue) {
	    this.items = items;
	    if (items.size() > 1) {
	        adapter.clear();
	        adapter.addAll(items);
	        listView.setAdapter(adapter);
	        // A null or unmatched value falls back to the first item.
	        int defaultIdx = 0;
	        if (selectedValue != null){
		        for (int i = 0, size = this.items.size(); i < size; i++) {
		            SelectableItem item = this.items.get(i);
		            // Matching ignores case, so "all" selects an item whose value is "ALL", and
		            // the first match wins.
		            if (selectedValue.equalsIgnoreCase(item.value)) {
		                defaultIdx = i;
		                break;
		            }
		        }
	        }
	        
	        filterText.setText(this.items.get(defaultIdx).getDisplayText());
	        listView.setItemChecked(defaultIdx, true);
	        filterIcon.setVisibility(View.VISIBLE);
	        this.setClickable(true);
	    } else {
	        this.setTitle(items.get(0).getDisplayText());
	    }
	}

	
    @Override
    public void onClick(View v) {
        if (AppLockUtils.isTablet(context)) {
            showDropdownMenu();
        } else {
            showPopupMenu();
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // Only an in-range position updates the title and listener, but the popup is dismissed in
        // every case.
        if (position >= 0 && position < adapter.getCount()) {
            SelectableItem item = (SelectableItem) adapter.getItem(position);

            filterText.setText(item.getDisplayText());
            if (titleUpdateListener != null) {
                titleUpdateListener.onItemSelected(item.value, position);
            }
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

	public void setOnTitleUpdateListener(OnTitleUpdateListener listener) {
	    titleUpdateListener = listener;
	}

	/**
	 * Sets a static title and turns off all list/dropdown behavior
	 */
	public void setTitle(String title) {
	    // The listener is not called, and setClickable(false) stops the clicks that
	    // setOnClickListener in init had enabled.
	    filterText.setText(title);
        filterIcon.setVisibility(View.GONE);
        this.setClickable(false);
	}

    /**
     * Holds a value and a label; the two-argument constructor uses the value as the label too.
     */
    public static class SelectableItem {
        public String label;
        public int order;
        public String value;

        public SelectableItem(String value, int order) {
            this(value, value, order);
        }

        public SelectableItem(String value, String label, int order) {
            this.value = value;
            this.label = label;
            this.order = order;
        }

        public String getDisplayText() {
            // A null or empty label falls back to the value; for example, label "" with value "en"
            // displays "en".
            return StringUtils.isEmpty(label) ? value : label;
        }

    }

    public interface OnTitleUpdateListener {
        /**
         * Receives the chosen item's value and its position in the adapter.
         */
        void onItemSelected(String value, int position);
    }

}
