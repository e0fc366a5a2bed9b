/*
 * Shows notifications as swipeable cards in a RecyclerView and turns taps on a card into
 * ActionListener callbacks. Each BaseNotification is wrapped in a NotificationWrapper, which
 * computes its display text once. The list methods build a fresh wrapper and pass it on; wrapper
 * equality compares only the wrapped notification, so a new wrapper matches the stored entry.
 * createItemViewHolder sends every fixed button to onItemClick, which picks a callback by view id.
 * bindItemViewHolder fills the action area, content, description, cards and generic buttons in
 * that order, then gives the row to SwipeStateHelper. When the countdown view times out, only the
 * expiry-dependent parts are rebound, so buttons switch to their disabled look.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.log.LogUtil;
import app.swipe.SwipeStateHelper;
import app.swipe.ItemStateListener;
import app.swipe.SwipeItemManager;
import app.listener.ItemEventListener;
import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.view.CounterTextView;
import com.telravio.directcontrol.activity.view.ImageTextButton;
import com.telravio.directcontrol.activity.view.InfoText;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;
import com.daimajia.swipe.SwipeLayout;

import java.util.List;

import notification.BaseNotification;
import notification.GenericNotification;
import notification.NotificationItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Generic implementation of the MFA and DeviceNotification.
 *
 * <ul>
 * <li>Actions are wired to buttons.
 * <li>A button might contain an icon along with text
 * </ul>
 */
public class NotificationAdapter extends BaseListAdapter<NotificationWrapper>
        implements SwipeItemManager, ItemStateListener {
   
    /**
     * Receives every card action. It may be null, and then onItemClick ignores all taps.
     */
    private ActionListener listener;
    /**
     * Used to build the generic buttons, resolve colors, convert dp and check for a tablet.
     */
    private Context context;
    /**
     * Gets each bound row and the item event listener. It is built with this adapter, which
     * supplies the swipe layout id through SwipeItemManager.
     */
    private SwipeStateHelper swipeManager;
    
    public NotificationAdapter(Context context, ActionListener listener) {
        super(context);
        this.context = context;
        this.swipeManager = new SwipeStateHelper(this);
        this.listener = listener;
    }
    
    /**
     * Wraps the notification, which computes its display fields now, and returns whatever addItem
     * reports.
     */
    public boolean addNotification(BaseNotification newNotify) { return addItem(new NotificationWrapper(newNotify)); }
    
    /**
     * Replaces the whole list and triggers a full rebind; an empty list clears the adapter. Each
     * wrapper formats its date text at this moment, relative to the current day.
     */
    public void setNotifications(List<BaseNotification> notifications) {
        items.clear();
        for (BaseNotification notification : notifications) { items.add(new NotificationWrapper(notification)); }
        notifyDataSetChanged();
    }
    
    /**
     * Forwards the listener to the swipe helper rather than storing it here.
     */
    public void setItemListener(ItemEventListener listener) { swipeManager.setItemEventListener(listener);}
    
    /**
     * The temporary wrapper equals the stored one whenever the notifications are equal, so removal
     * matches by notification.
     */
    public boolean removeNotification(BaseNotification removeItem) { return removeItem(new NotificationWrapper(removeItem)); }

    /**
     * Swaps the stored wrapper at the matching position for one rebuilt from the updated
     * notification, so every display field is recomputed. An absent notification is not added; the
     * method just returns false.
     */
    public boolean updateNotification(BaseNotification updatedItem) {
        NotificationWrapper newItem = new NotificationWrapper(updatedItem);
        int position = indexOfItem(newItem);
        if (position >= 0) {
            setItem(position, newItem);
            return true;
        }
        return false;
    }
    
    /**
     * Every row uses the same swipe layout, so the position argument is ignored.
     */
    @Override
    public int getSwipeLayoutId(int i) { return R.id.notification_swipe; }
    
    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        // A single click listener serves every fixed button. onItemClick tells the buttons apart
        // by view id and looks up the position at tap time, because holders are recycled across
        // positions.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.notification_item, parent, false);
        NotificationViewHolder holder = new NotificationViewHolder(v);
        View.OnClickListener clickListener = clicked -> onItemClick(holder, clicked);
        holder.positiveButton.setOnClickListener(clickListener);
        holder.firstNumber.setOnClickListener(clickListener);
        holder.secondNumber.setOnClickListener(clickListener);
        holder.thirdNumber.setOnClickListener(clickListener);
        holder.negativeButton.setOnClickListener(clickListener);
        holder.moreLessText.setOnClickListener(clickListener);
        holder.deleteButton.setOnClickListener(clickListener);
        holder.readUnreadButton.setOnClickListener(clickListener);
        // When the countdown runs out, refreshItem rebinds only the parts that depend on expiry,
        // not the whole row.
        holder.requestActionView.setTimeOutListener(() -> refreshItem(holder));
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        return holder;
    }
    
    /**
     * The order matters. bindActionArea first chooses between the positive button and the number
     * row. bindCards then fills whichever one is showing, and may hide the positive button again
     * when it has no label.
     */
    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationWrapper wrapper = items.get(position);
        NotificationViewHolder viewHolder = (NotificationViewHolder) holder;
        bindActionArea(viewHolder, wrapper.value);
        bindContent(viewHolder, wrapper);
        bindDescription(viewHolder, wrapper);
        bindCards(viewHolder, wrapper);
        bindGenericButtons(viewHolder, wrapper);
        // Runs last, so the swipe helper sees the row after its content is bound.
        swipeManager.bindView(viewHolder.itemView, position);
    }
    
    /**
     * Shows the negative button only when it has a non-blank label, colored and enabled according
     * to isActionable. Number matching is keyed on the notification's own push numbers, while the
     * digits shown come from the wrapper. For example, an MFA push with "12, 45, 78" styles the
     * three number views, and the positive button stays hidden from bindActionArea.
     */
    private void bindCards(NotificationViewHolder holder, NotificationWrapper wrapper) {
        if (bindText(holder.negativeButton, wrapper.getNegativeLabel())) {
            holder.negativeButton.setCardBackgroundColor(wrapper.getNegativeColor());
            holder.negativeButton.setEnabled(wrapper.isActionable());
        }
    
        if (!TextUtils.isEmpty(wrapper.value.getPushNumbers())) {
            bindButtonStyle(wrapper, holder.firstNumber);
            bindButtonStyle(wrapper, holder.secondNumber);
            bindButtonStyle(wrapper, holder.thirdNumber);
        } else if (bindText(holder.positiveButton, wrapper.getPositiveLabel())) {
            holder.positiveButton.setCardBackgroundColor(wrapper.getPositiveColor());
            holder.positiveButton.setEnabled(wrapper.isActionable());
        }
    
        // The read/unread toggle is refreshed on every bind, whatever the notification type.
        holder.readUnreadButton.setImage(wrapper.getReadIcon());
        holder.readUnreadButton.setText(wrapper.getReadLabel());
    }
    
    private void bindContent(NotificationViewHolder holder, NotificationWrapper wrapper) {
        bindText(holder.emailText, wrapper.getTitle());
        bindText(holder.requestActionView, wrapper.getRequestActionText());
        // Gives the countdown view the expiry. Its timeout listener, registered in
        // createItemViewHolder, triggers refreshItem.
        holder.requestActionView.setExpireTime(wrapper.getExpireTime());
        // Only MFA notifications return an icon URL here. A blank or missing URL falls back to the
        // app logo.
        if (StringUtils.isNotBlank(wrapper.getRequestId())) {
            holder.avatar
                    .loadImageWithPlaceholder(wrapper.getRequestId(), false, R.drawable.default_web_app_icon);
        } else {
            holder.avatar.setImageResource(R.drawable.logocolored);
        }
        bindText(holder.timeText, wrapper.getDateText());
        
        // The divider is shown only when there is a location to separate.
        if (TextUtils.isEmpty(wrapper.getLocation())) {
            setVisible(holder.divider, false);
        } else {
            setVisible(holder.divider, true);
        }
        bindText(holder.locationText, wrapper.getLocation());
        bindText(holder.deviceText, wrapper.getDevice());
        bindText(holder.descriptionText, wrapper.getDescription());
        setVisible(holder.readDot, !wrapper.isUnread());
    
        // Strips all whitespace and splits on commas. "12, 45, 78" becomes "12,45,78" and then
        // ["12","45","78"]. Anything other than exactly three parts leaves the number views as
        // they were.
        if (!TextUtils.isEmpty(wrapper.getNumbers())) {
            String numbers = wrapper.getNumbers().replaceAll("\\s", "");
            String[] numberArray = numbers.split(",");
        
            if (numberArray.length == 3) {
                bindText(holder.firstNumber, numberArray[0]);
                bindText(holder.secondNumber, numberArray[1]);
                bindText(holder.thirdNumber, numberArray[2]);
            }
        }
    }
    
    /**
     * Number-matching pushes swap the positive button for the three-number row. The button row's
     * weight sum switches between 1 and 2 to match.
     */
    private void bindActionArea(NotificationViewHolder holder, BaseNotification notification) {
        if (!TextUtils.isEmpty(notification.getPushNumbers())) {
            holder.positiveButton.setVisibility(View.GONE);
            holder.approveNumberLayout.setVisibility(View.VISIBLE);
            holder.actionButtonLayout.setWeightSum(1);
            
        } else {
            holder.positiveButton.setVisibility(View.VISIBLE);
            holder.approveNumberLayout.setVisibility(View.GONE);
            holder.actionButtonLayout.setWeightSum(2);
        }
    }
    /**
     * Shows the extra detail section only while the wrapper is expanded. The toggle label is a
     * string resource id chosen by the same flag.
     */
    private void bindDescription(NotificationViewHolder holder, NotificationWrapper wrapper) {
        setVisible(holder.moreLayout, wrapper.isExpanded());
        holder.moreLessText.setText(wrapper.getMoreLessLabel());
    }
    
    /**
     * Background, text color and enabled state all follow isActionable. An expired or disabled
     * notification therefore gets the disabled drawable and white text, and ignores taps.
     */
    private void bindButtonStyle(NotificationWrapper wrapper, TextView textView) {
        textView.setBackground(wrapper.getButtonBackground());
        textView.setTextColor(wrapper.getTextColor());
        textView.setEnabled(wrapper.isActionable());
    }
    
    /**
     * Returns the flag so callers can branch on whether the view is now showing.
     */
    private boolean setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }
    
    /**
     * A view is shown only when the text is non-null, non-empty and not all whitespace. Only the
     * three supported view kinds receive the text; any other view just has its visibility set. The
     * return value tells the caller whether the view is visible.
     */
    private boolean bindText(View view, String text) {
        if (setVisible(view, StringUtils.isNoneBlank(text))) {
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            } else if (view instanceof InfoText) {
                ((InfoText) view).setContentText(text);
            } else if (view instanceof ImageTextButton) {
                ((ImageTextButton) view).setText(text);
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Wraps the notification before inserting it, so its display fields are computed at insert
     * time.
     */
    public void insertNotification(int position, BaseNotification notification) {
        insertItem(position, new NotificationWrapper(notification));
    }
    
    /**
     * Looks up by notification equality through a temporary wrapper. updateNotification treats a
     * negative result as absent.
     */
    public int indexOfNotification(BaseNotification notification) {
        return indexOfItem(new NotificationWrapper(notification));
    }
    
    /**
     * Binds the buttons defined by the items of a {@link GenericNotification}. Only items of the
     * button type are laid out: short buttons share a row two at a time, long ones get a row of
     * their own.
     */
    private void bindGenericButtons(NotificationViewHolder holder, NotificationWrapper wrapper) {
        // Holders are recycled and this method runs on every bind and every refresh. Without
        // clearing, buttons from earlier binds would pile up.
        holder.genericButtonContainer.removeAllViews(); // clear it up before adding new stuff
    
        // Other notification types leave the container empty.
        if (wrapper.value instanceof GenericNotification) {
            final GenericNotification dynamicPayload = (GenericNotification) wrapper.value;
    
            // outer-most view, contains all button containers below
            LinearLayout containingLayout = new LinearLayout(this.context);
            // A vertical column that holds one horizontal row per line of buttons. It is attached
            // only after the loop finishes.
            containingLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    )
            );
            containingLayout.setOrientation(LinearLayout.VERTICAL);
        
            // Any exception while building is logged. The container then stays empty, because it
            // was cleared first and the column is added only at the end.
            try {
                // Look through button definitions
                if (dynamicPayload.getItems() != null && dynamicPayload.getItems().size() > 0) {
                
                    // affects how the row may be displayed (based on character amount)
                    boolean newRow = true; // layout flag
                
                    // current LinearLayout being added to, contains button to display
                    LinearLayout currLayout = null;
                
                    // Look through each item; only buttons are laid out
                    int itemIndex = 0;
                    for (NotificationItem currItem : dynamicPayload.getItems()) {
                        // The index is counted from one after the increment, so it is also the
                        // list index of the following item.
                        itemIndex++;
                        if (currItem.getItemType() == NotificationItem.ItemType.Button) {
                            // A null text counts as empty, and a null color falls back to the
                            // default color.
                            boolean currItemTooLong = StringUtils.length(currItem.getText()) > getTextLimit();
                            // isLast is true only for the final list item when it would start a
                            // fresh row; such an item gets full width instead of half.
                            boolean last = itemIndex == dynamicPayload.getItems().size();
                            boolean isLast = last && newRow; // change way view displays
                            boolean nextItemIsLong = false;
                        
                            // The next item is measured whatever its type. If it is long, the
                            // current button takes the full width, because the next one will start
                            // its own row.
                            if (itemIndex < dynamicPayload.getItems().size()) {
                                NotificationItem nextItem = dynamicPayload.getItems().get(itemIndex);
                                nextItemIsLong = StringUtils.length(nextItem.getText()) > getTextLimit();
                            }
                        
                            // a long button always starts a new row
                            if (!newRow && currItemTooLong) {
                                newRow = true;
                            }
                        
                            // Create button
                            ImageTextButton simpleButton = new ImageTextButton(this.context);
                            simpleButton.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT
                                    )
                            );
                            // Each button is 46dp high, converted to pixels for this screen.
                            simpleButton.setHeight(dpToPx(46));
                            simpleButton.setTextPadding(dpToPx(2), 0, 0, 0);
                        
                            // Set the button's properties
                            if (wrapper.isExpired()) {
                                simpleButton.setBackgroundColor(
                                        ContextCompat.getColor(this.context, R.color.notification_button_disable_color)
                                );
                                simpleButton.setTextColor(
                                        ContextCompat.getColor(this.context, R.color.primary_text)
                                );
                                // Expired buttons cannot be clicked
                                simpleButton.setEnabled(false);
                            } else {
                                simpleButton.setBackgroundColor(
                                        parseColorOr(
                                                StringUtils.trim(currItem.getBackgroundColor()), R.color.generic_notification_default_background_color)
                                );
                                simpleButton.setTextColor(
                                        parseColorOr(StringUtils.trim(currItem.getTextColor()), R.color.primary_text)
                                );
                                simpleButton.setEnabled(true);
                            }
                            simpleButton.setText(currItem.getText());
                            // Ok buttons get a tick icon and Cancel buttons a close icon. Other
                            // button types show text only.
                            if (currItem.getButtonType() == NotificationItem.ButtonType.Ok) {
                                simpleButton.setImage(ContextCompat.getDrawable(this.context, R.drawable.ic_tick));
                            } else if (currItem.getButtonType() == NotificationItem.ButtonType.Cancel) {
                                simpleButton.setImage(ContextCompat.getDrawable(this.context, R.drawable.ic_close));
                            }
                        
                            // Setup view based on layout type state (each contains two buttons, or not)
                            if (newRow || currItemTooLong) {
                                // Start a new row
                                currLayout = new LinearLayout(this.context);
                                currLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT
                                ));
                                currLayout.setOrientation(LinearLayout.HORIZONTAL);
                                currLayout.setWeightSum(1.0f);
                            }
                        
                            // Long buttons, a trailing single button, and a button before a long
                            // one fill the row. The rest take half of the row through weight 0.5
                            // out of the row's weight sum of 1.
                            if (currItemTooLong || isLast || nextItemIsLong) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT
                                );
                                params.setMargins(0, dpToPx(2), dpToPx(3), dpToPx(2));
                                simpleButton.setLayoutParams(params);
                            } else {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        0,
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        0.5f
                                );
                                params.setMargins(0, dpToPx(2), dpToPx(3), dpToPx(2));
                                simpleButton.setLayoutParams(params);
                            }
                        
                            currLayout.addView(simpleButton);
                        
                            // Add views through logic tree
                            if (newRow) {
                                containingLayout.addView(currLayout);
                            }
                        
                            // Toggles between an open second slot and a new row, except that a
                            // long item always ends its row. For example, on a phone with "Yes",
                            // "No", "OK": Yes opens a half-width row, No fills the second half,
                            // and OK, being last on a new row, gets full width.
                            newRow = (currItemTooLong) || !newRow;
                        
                            // The click carries the payload and the tapped item's identifier.
                            simpleButton.setOnClickListener(v -> onGenericButtonClick(dynamicPayload, currItem, v));
                        
                        }
                    }
    
                    // Added even if no item was a button, in which case the column is empty.
                    holder.genericButtonContainer.addView(containingLayout);
                }
            } catch (Exception ex) {
                LogUtil.error("NotificationAdapter","Unable to add genreric notification: " + ex);
            }
        }
    }
    
    /**
     * Button texts longer than this many characters count as long: 14 on a tablet, 10 otherwise. A
     * null text has length 0.
     */
    private int getTextLimit() {
        return AppLockUtils.isTablet(context) ? 14 : 10;
    }
    
    /**
     * Positions are checked at tap time. NO_POSITION and positions beyond the current list are
     * ignored, because the row may be mid-removal.
     */
    private void onItemClick(NotificationViewHolder holder, View v) {
        if (listener == null) { return; }
        
        int position = holder.getAdapterPosition();
        
        if (!(position == RecyclerView.NO_POSITION || position >= items.size())) {
            BaseNotification notification = items.get(position).value;
            
            switch (v.getId()) {
                case R.id.notification_positive:
                    listener.onPositiveClick(notification, position);
                    break;
                case R.id.notification_negative:
                    listener.onNegativeClick(notification, position);
                    break;
                case R.id.notification_more_less:
                    listener.onMoreLessToggle(notification, position);
                    break;
                case R.id.notification_read_unread:
                    listener.onReadToggle(notification, position);
                    break;
                case R.id.notification_delete:
                    // Closes the swipe before reporting the delete, so the row does not stay
                    // swiped open.
                    swipeManager.closeItem(holder.swipeLayout);
                    listener.onDelete(notification, position);
                    break;
                case R.id.card_first_number:
                    // Passes the digits currently shown on the tapped number view.
                    listener.onCardNumberClick(notification, position, holder.firstNumber.getText().toString());
                    break;
                case R.id.card_second_number:
                    listener.onCardNumberClick(notification, position, holder.secondNumber.getText().toString());
                    break;
                case R.id.card_third_number:
                    listener.onCardNumberClick(notification, position, holder.thirdNumber.getText().toString());
                    break;
                default:
                    LogUtil.warn("NotificationAdapter","Unknown View ID: " + v.getId());
                    break;
            }
        }
    }
    
    /**
     * Takes a dp amount and converts it to pixels by the display density, truncating the result.
     * For example, 46 at density 2.0 gives 92, and 3 at density 1.5 gives 4.5, truncated to 4.
     */
    private int dpToPx(int px) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, context.getResources().getDisplayMetrics());
    }
    
    /**
     * Only the tapped item's identifier goes to the listener, together with the whole payload.
     */
    private void onGenericButtonClick(final GenericNotification genericNotification, final NotificationItem item, View view) {
        listener.onGenericButtonClick(genericNotification, item.getIdentifier());
    }
    
    /**
     * The default color is resolved first. Color.parseColor accepts forms such as "#RRGGBB",
     * "#AARRGGBB" or known color names, so "#FF0000" gives red. A null, blank or unknown string
     * throws; the error is logged and the default is returned.
     */
    private int parseColorOr(String hex, int defaultColor) {
        int color = ContextCompat.getColor(this.context, defaultColor);
    
        try {
            color = Color.parseColor(hex);
        } catch (Exception e) {
            LogUtil.warn("NotificationAdapter", "Unknown Color passed: " + hex + e);
        }
        return color;
    }
  
    /**
     * A holder that is no longer bound yields no wrapper, and then nothing happens. Otherwise it
     * rebinds the request text, which gains the expired suffix, the card buttons, which take
     * disabled colors, and the generic buttons, which are rebuilt disabled.
     */
    private void refreshItem(NotificationViewHolder holder) {
        NotificationWrapper w = getItemForHolder(holder);
        if (w != null) {
            bindText(holder.requestActionView, w.getRequestActionText());
            bindCards(holder, w);
            bindGenericButtons(holder, w);
        }
    }
    
    /**
     * Looks up every view of the notification_item layout once, so binding does not search the
     * view tree repeatedly.
     */
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View topLayout;
        SwipeLayout swipeLayout;
        TextView moreLessText;
        TextView emailText;
        CounterTextView requestActionView;
        ImageTextButton positiveButton;
        LinearLayout approveNumberLayout;
        TextView firstNumber;
        TextView secondNumber;
        TextView thirdNumber;
        ImageTextButton negativeButton;
        LinearLayout actionButtonLayout;
        TextView timeText;
        TextView locationText;
        ImageView divider;
        InfoText deviceText;
        TextView descriptionText;
        ViewGroup moreLayout;
        View readDot;
        ImageTextButton deleteButton;
        ImageTextButton readUnreadButton;
        WebImageView avatar;
        LinearLayout genericButtonContainer;
        
        NotificationViewHolder(View view) {
            super(view);
            topLayout = view.findViewById(R.id.notification_top_layout);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.notification_swipe);
            moreLessText = (TextView) view.findViewById(R.id.notification_more_less);
            emailText = (TextView) view.findViewById(R.id.notification_email);
            requestActionView = (CounterTextView) view.findViewById(R.id.notification_request_action);
            positiveButton = (ImageTextButton) view.findViewById(R.id.notification_positive);
            approveNumberLayout = (LinearLayout) view.findViewById(R.id.list_approve_number_layout);
            firstNumber = (TextView) view.findViewById(R.id.card_first_number);
            secondNumber = (TextView) view.findViewById(R.id.card_second_number);
            thirdNumber = (TextView) view.findViewById(R.id.card_third_number);
            negativeButton = (ImageTextButton) view.findViewById(R.id.notification_negative);
            actionButtonLayout = (LinearLayout) view.findViewById(R.id.action_button_layout);
            timeText = (TextView) view.findViewById(R.id.notification_time);
            locationText = (TextView) view.findViewById(R.id.notification_location);
            divider = (ImageView) view.findViewById(R.id.divider);
            deviceText = (InfoText) view.findViewById(R.id.notification_device);
            descriptionText = (TextView) view.findViewById(R.id.notification_description);
            moreLayout = (ViewGroup) view.findViewById(R.id.notification_more);
            readDot = view.findViewById(R.id.notification_read_dot);
            deleteButton = (ImageTextButton) view.findViewById(R.id.notification_delete);
            readUnreadButton = (ImageTextButton) view.findViewById(R.id.notification_read_unread);
            avatar = (WebImageView) view.findViewById(R.id.notification_avatar);
            genericButtonContainer = (LinearLayout) view.findViewById(R.id.generic_notification_button_container);
        }
    }
    
    /**
     * Callbacks get the notification and its adapter position read at tap time. The generic
     * callback gets the tapped item's identifier instead of a position.
     */
    public interface ActionListener {
        void onPositiveClick(BaseNotification notification, int position);
        
        void onNegativeClick(BaseNotification notification, int position);
        
        void onMoreLessToggle(BaseNotification notification, int position);
        
        void onReadToggle(BaseNotification notification, int position);
        
        void onDelete(BaseNotification notification, int position);
        
        void onCardNumberClick(BaseNotification notification, int position, String number);
        
        void onGenericButtonClick(GenericNotification genericNotification, String tapped);
    }
}
