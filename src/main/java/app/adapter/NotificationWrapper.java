/*
 * Wraps one BaseNotification and computes the text and flags its card displays. The constructor
 * calls dispatch, which picks a fill method by the notification's runtime type and sets the fields
 * through chained setters. Expiry-dependent values are worked out on each call from expireTime and
 * the current clock: isExpired, isActionable, the button colors and drawables, and the expired
 * suffix. Rebinding the same wrapper after its deadline therefore shows the expired state without
 * refilling. Equality and hash use only the wrapped notification, so a new wrapper finds its
 * existing list entry.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.log.LogUtil;
import app.util.AppLockUtils;

import androidx.core.content.ContextCompat;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import notification.AdminEmailNotification;
import notification.AlertPayload;
import notification.BaseNotification;
import notification.DeviceNotificationPayload;
import notification.GenericNotification;
import notification.MessagePayload;
import notification.MfaNotification;

import org.apache.commons.lang3.StringUtils;

public class NotificationWrapper extends BaseListAdapter.ListItem<BaseNotification> {
    /**
     * Defaults to true. Only the location-tracking fill changes it, based on location permission.
     */
    boolean enabled = true;
    /**
     * Every fill overrides this; only an unsupported type keeps the default.
     */
    boolean expanded = true;
    boolean unread;
    
    String numbers;
    String description;
    String title;
    String requestAction;
    String dateText;
    /**
     * Absolute epoch milliseconds, since it is compared with System.currentTimeMillis. Zero or
     * below means the notification never expires.
     */
    long expireTime;
    String device;
    String location;
    String positiveLabel;
    String negativeLabel;
    
    public NotificationWrapper(BaseNotification notification) {
        super(notification);
        dispatch();
    }
    
    /**
     * Compares year and day-of-year, so the last day of one year and the first day of the next are
     * different days.
     */
    static boolean isSameDay(Calendar f, Calendar s) {
        return f.get(Calendar.YEAR) == s.get(Calendar.YEAR) && f.get(Calendar.DAY_OF_YEAR) == s.get(Calendar.DAY_OF_YEAR);
    }
    
    /**
     * MFA notifications get a title built from their flags. Other known types get a fixed string,
     * and unknown types get an empty string; the -1 start value signals that no type matched.
     */
    public static String titleFor(BaseNotification notification) {
        
        if (notification instanceof MfaNotification) {
            return mfaTitle((MfaNotification) notification);
        } else {
            int resId = -1;
            
            if (notification instanceof DeviceNotificationPayload) {
                resId = R.string.announcement_message_title;
            } else if (notification instanceof AdminEmailNotification ||
                    notification instanceof MessagePayload || notification instanceof AlertPayload || notification instanceof GenericNotification) {
                resId = R.string.message_notification_title;
            }
            
            if (resId > 0) {
                return IdentityApplication.getInstance().getString(resId);
            }
        }
        
        return "";
    }
    
    /**
     * The first matching flag wins, checked in this order: app login, admin portal, user portal,
     * enrollment. When a target user is set, a format string combines the action name with that
     * user.
     */
    private static String mfaTitle(MfaNotification mfaNotification) {
        String actionName;
        if (mfaNotification.isAppLogin()) {
            actionName = IdentityApplication.getInstance().getString(R.string.mfa_webapp_title);
        } else if (mfaNotification.isAdminPortal()) {
            actionName = IdentityApplication.getInstance().getString(R.string.mfa_admin_portal_title);
        } else if (mfaNotification.isUserPortal()) {
            actionName = IdentityApplication.getInstance().getString(R.string.mfa_user_portal_title);
        } else if (mfaNotification.isEnrollment()) {
            actionName = IdentityApplication.getInstance().getString(R.string.mfa_mobile_enrollment_title);
        } else {
            actionName = IdentityApplication.getInstance().getString(R.string.mfa_title);
        }
        
        if (StringUtils.isEmpty(mfaNotification.getTargetAuthUser())) {
            return actionName;
        } else {
            return IdentityApplication.getInstance().getString(R.string.mfa_redirect_notification_title, actionName, mfaNotification.getTargetAuthUser());
        }
    
    }
    
    /**
     * Picks the announcement text according to whether the user may unenroll. The second string is
     * filled with an empty argument.
     */
    private String announcementContent(Context context, boolean isAllowUserToDisable) {
        if (isAllowUserToDisable) {
            return context.getString(R.string.announcement_message_content);
        } else {
            return context.getString(R.string.announcement_message_unenroll_disabled,"");
        }
    }
    
    /**
     * Unsupported types only log. Their fields stay null, so bindText hides the matching views.
     */
    void dispatch() {
        if (value instanceof MfaNotification) {
            fillMfa(this, (MfaNotification) value);
        } else if (value instanceof DeviceNotificationPayload) {
            fillAnnouncement(this, (DeviceNotificationPayload) value);
        } else if (value instanceof AdminEmailNotification) {
            fillApproval(this, (AdminEmailNotification) value);
        } else if (value instanceof AlertPayload) {
            fillLocationTracking(this, (AlertPayload) value);
        } else if (value instanceof MessagePayload) {
            fillAdminLocation(this, (MessagePayload) value);
        } else if (value instanceof GenericNotification) {
            fillGeneric(this,(GenericNotification) value);
        } else {
            LogUtil.error("NotificationWrapper","Not support notification item ");
        }
    }
    
    void fillAdminLocation(NotificationWrapper root, MessagePayload adminLocation) {
        Context context = IdentityApplication.getInstance();
    
        root
                .setTitle(context.getString(R.string.app_name))
                .setDateText(formatDate())
                .setRequestAction(context.getString(R.string.notification_admin_location_enabled_title))
                .setDescription(context.getString(R.string.notification_admin_location_force))
                .setExpanded(adminLocation.isExpanded())
                .setUnread(adminLocation.isRead());
    }
    
    /**
     * Approve and Deny are built here, but they are enabled only while location access is allowed,
     * through the enabled flag.
     */
    void fillLocationTracking(NotificationWrapper root, AlertPayload alert) {
        Context context = IdentityApplication.getInstance();
    
        root
                .setTitle(context.getString(R.string.app_name))
                .setDateText(formatDate())
                .setRequestAction(context.getString(R.string.notification_admin_location_tracking))
                .setNegativeLabel(context.getString(R.string.deny))
                .setPositiveLabel(context.getString(R.string.approve))
                .setDescription(context.getString(R.string.notification_admin_location_opt_in))
                .setEnabled(AppLockUtils.isLocationAllowed())
                .setExpanded(alert.isExpanded())
                .setUnread(alert.isRead());
    }
    
    /**
     * The push numbers fill the number row. The MFA title becomes the request action, and the app
     * name becomes the card title.
     */
    void fillMfa(NotificationWrapper root, MfaNotification mfaNotification) {
        Context context = IdentityApplication.getInstance();
        
        String location = joinNames(mfaNotification.getLocation(), mfaNotification.getCountryName());
        long expireMillis = mfaNotification.getExpiryMillis();
        
        root
                .setTitle(mfaNotification.getAppName())
                .setRequestAction(titleFor(mfaNotification))
                .setDateText(formatDate())
                .setLocation(location)
                .setNegativeLabel(context.getString(R.string.deny))
                .setPositiveLabel(context.getString(R.string.approve))
                .setNumbers(mfaNotification.getPushNumbers())
                .setExpireTime(expireMillis)
                .setExpanded(mfaNotification.isExpanded())
                .setUnread(mfaNotification.isRead());
    }
    
    /**
     * Ignore is always the positive label. An unenroll label is set only when unenrolling is
     * allowed; otherwise it stays null and the negative button is hidden.
     */
    void fillAnnouncement(NotificationWrapper root, DeviceNotificationPayload deviceNotification) {
        Context context = IdentityApplication.getInstance();
        
        String location = joinNames(deviceNotification.getCity(), deviceNotification.getCountry());
    
        root
                .setTitle(context.getString(R.string.app_name))
                .setDateText(formatDate())
                .setRequestAction(deviceNotification.getTitle())
                .setLocation(location)
                .setDevice(deviceNotification.getDeviceName())
                .setPositiveLabel(context.getString(R.string.announcement_ignore))
                .setExpanded(deviceNotification.isExpanded())
                .setUnread(deviceNotification.isRead())
                .setDescription(announcementContent(context,deviceNotification.isAllowUserToUnenroll()));
    
        if (deviceNotification.isAllowUserToUnenroll()) {
            root.setNegativeLabel(context.getString(R.string.announcement_unenroll));
        }
    }
    
    /**
     * No positive or negative labels are set, so those buttons stay hidden and only the
     * item-defined generic buttons act.
     */
    void fillGeneric(NotificationWrapper root, GenericNotification jsonPayload) {
        long expireMillis = jsonPayload.getExpiresInMillis();
        
        root
                .setTitle(jsonPayload.getSubtitle())
                .setDateText(formatDate())
                .setExpireTime(expireMillis)
                .setLocation(jsonPayload.getLocation())
                .setRequestAction(jsonPayload.getSummaryText())
                .setDescription(jsonPayload.getFullText())
                .setExpanded(jsonPayload.isExpanded())
                .setUnread(jsonPayload.isRead());
        
    }
    
    /**
     * Uses the admin email as the title when it is not blank, and the app name otherwise.
     */
    void fillApproval(NotificationWrapper root, AdminEmailNotification adminApproval) {
        Context context = IdentityApplication.getInstance();
        
        String title = StringUtils.isNoneBlank(adminApproval.getAdminEmail()) ? adminApproval.getAdminEmail() : context.getString(R.string.app_name);
    
        root
                .setTitle(title)
                .setRequestAction(titleFor(adminApproval))
                .setDateText(formatDate())
                .setDescription(adminApproval.getMessage())
                .setExpanded(adminApproval.isExpanded())
                .setUnread(adminApproval.isRead());
        
    }
    
    /**
     * A notification is actionable only while enabled and not expired.
     */
    public boolean isActionable() { return enabled && !isExpired(); }
    
    /**
     * With expireTime at now plus 5000, the remaining time is 5000 and it is not expired. Once the
     * clock reaches expireTime, the remaining time is 0 or less and it counts as expired.
     */
    public boolean isExpired() { return expireTime > 0 && getRemainingMillis() <= 0; }
    
    public NotificationWrapper setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
    
    public NotificationWrapper setDescription(String description) {
        this.description = description;
        return this;
    }
    
    public NotificationWrapper setDevice(String device) {
        this.device = device;
        return this;
    }
    
    public NotificationWrapper setExpanded(boolean expanded) {
        this.expanded = expanded;
        return this;
    }
    
    public NotificationWrapper setExpireTime(long expireTime) {
        this.expireTime = expireTime;
        return this;
    }
    
    public NotificationWrapper setUnread(boolean unread) {
        this.unread = unread;
        return this;
    }
    
    public NotificationWrapper setLocation(String location) {
        this.location = location;
        return this;
    }
    
    public NotificationWrapper setNegativeLabel(String negativeLabel) {
        this.negativeLabel = negativeLabel;
        return this;
    }
    
    public NotificationWrapper setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
        return this;
    }
    
    public NotificationWrapper setNumbers(String numbers) {
        this.numbers = numbers;
        return this;
    }
    
    public NotificationWrapper setDateText(String dateText) {
        this.dateText = dateText;
        return this;
    }
    
    public NotificationWrapper setTitle(String title) {
        this.title = title;
        return this;
    }
    
    public NotificationWrapper setRequestAction(String requestAction) {
        this.requestAction = requestAction;
        return this;
    }
    
    public String getDescription() { return description; }
    
    public String getDevice() { return device; }
    
    /**
     * Formats the generation time relative to the device's current day. Today gives the today
     * string followed by " • h:mm aa", yesterday the yesterday string, and older times a weekday,
     * month and day before the time. The result is computed once, when the wrapper is built.
     */
    String formatDate() {
        Date date = new Date(value.getGeneratedTime());
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        
        Calendar givenDate = Calendar.getInstance();
        givenDate.setTime(date);
        
        SimpleDateFormat format = new SimpleDateFormat();
        format.setTimeZone(Calendar.getInstance().getTimeZone());
    
        Context context = IdentityApplication.getInstance();
    
        if (isSameDay(givenDate, today)) {
            format.applyPattern(" \u2022 h:mm aa");
            return context.getString(R.string.today) + format.format(date);
        }
    
        if (isSameDay(givenDate, yesterday)) {
            format.applyPattern(" \u2022 h:mm aa");
            return context.getString(R.string.yesterday) + format.format(date);
        }
        
        format.applyPattern("EEE MMM dd \u2022 h:mm aa");
        return format.format(date);
    }
    
    public boolean isExpanded() {return expanded;}
    
    /**
     * Requires the exact same class and compares only the wrapped notifications; two wrappers
     * around null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        NotificationWrapper that = (NotificationWrapper) o;
        
        return value != null ? value.equals(that.value) : that.value == null;
    }
    
    /**
     * Returns 0 when there is no expiry and goes negative once the deadline has passed.
     */
    public long getRemainingMillis() { return expireTime > 0 ? expireTime - System.currentTimeMillis() : 0; }
    
    public long getExpireTime() { return expireTime; }
    
    // NOTE : Only mfa notification can have an app icon URL
    public String getRequestId() {
        if (value instanceof MfaNotification) {
            MfaNotification mfaNotification = (MfaNotification) value;
            return mfaNotification.getAppIconUrl();
        }else {
            return null;
        }
    }
    
    /**
     * Kept consistent with equals by hashing only the wrapped notification.
     */
    @Override
    public int hashCode() { return value != null ? value.hashCode() : 0; }
    
    public boolean isUnread() {return unread;}
    
    public String getLocation() {
        return location;
    }
    
    /**
     * With "Lyon" and "France" it returns "Lyon, France", and with only a city it returns the
     * city. When the city is blank, the country is returned as is, even if it is null.
     */
    String joinNames(String city, String country) {
        String location;
    
        if (StringUtils.isNoneBlank(city)) {
            if (StringUtils.isNoneBlank(country)) {
                location = city + ", " + country;
            } else {
                location = city;
            }
        } else {
            location = country;
        }
        
        return location;
    }
    
    /**
     * The disabled color replaces the normal one whenever the notification is not actionable,
     * which also happens at the moment of expiry.
     */
    public int getNegativeColor() {
        return ContextCompat.getColor(IdentityApplication.getInstance(),
                isActionable() ? R.color.notification_button_negative_color : R.color.notification_button_disable_color);
    }
    
    public String getNegativeLabel() { return negativeLabel; }
    
    public int getPositiveColor() {
        return ContextCompat.getColor(IdentityApplication.getInstance(),
                isActionable() ? R.color.notification_button_positive_color : R.color.notification_button_disable_color);
    }
    
    public String getPositiveLabel() { return positiveLabel; }
    
    /**
     * Number-row background: the selectable drawable while actionable, the disabled one otherwise.
     */
    public Drawable getButtonBackground() {
        return ContextCompat.getDrawable(
                IdentityApplication.getInstance(),
                isActionable() ? R.drawable.auth_number_selection : R.drawable.auth_number_disabled);
    }
    
    public int getTextColor() {
        return ContextCompat.getColor(IdentityApplication.getInstance(),
                isActionable() ? R.color.color_black_text : R.color.white);
    }
    
    public String getNumbers() {return numbers;}
    
    public Drawable getReadIcon() {
        return ContextCompat.getDrawable(IdentityApplication.getInstance(), isUnread() ? R.drawable.ic_unread : R.drawable.ic_read);
    }
    
    /**
     * Returns a string resource id, not text; the adapter passes it to the button.
     */
    public int getReadLabel() {return isUnread() ? R.string.unread : R.string.read;}
    
    /**
     * Also a resource id, chosen by the expanded flag.
     */
    public int getMoreLessLabel() { return isExpanded() ? R.string.show_less : R.string.show_more; }
    
    public String getDateText() {return dateText;}
    
    public String getTitle() {return title;}
    
    /**
     * Computed on every call, so the refresh after a timeout picks up the expired suffix without
     * rebuilding the wrapper.
     */
    public String getRequestActionText() {
        return isExpired()
                ? requestAction + " - " + IdentityApplication.getInstance().getString(R.string.notification_expired)
                : requestAction;
    }
}
