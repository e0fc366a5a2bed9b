/*
 * Shows one-time-passcode accounts in a RecyclerView, one row per account with issuer, current
 * code, a countdown bar and a popup menu of actions. filterList and reload rebuild the list from
 * the account manager, optionally put the current account first, and deduplicate by secret;
 * filterList also applies the text query. loadIssuerStates asks whether each issuer's favicon is
 * available and records the answers in iconLoaded, which onBindViewHolder consults when picking
 * how to load the brand image. A Handler task, run by startRefreshTimer and stopRefreshTimer or
 * through refresh, redraws every row once a second so codes and countdowns stay current. Row
 * actions are forwarded to the OtpActionListener given to setListener.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.view.WarningProgressBar;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.appmanager.AppFilter;
import app.appmanager.ItemFilters;
import app.appmanager.OtpFilterType;
import app.appmanager.Prefs;
import app.bindings.FavIconUtil;
import app.device.AuthenticatorViewManager;
import app.log.LogUtil;
import app.otp.OtpAccount;
import app.otp.OtpAccountManager;
import app.otp.OtpUtil;
import app.util.DialogUtils;

import io.reactivex.Observable;

import org.apache.commons.lang3.StringUtils;

public class OtpAccountAdapter extends RecyclerView.Adapter<OtpAccountAdapter.OtpAccountViewHolder> {
    private Context context;

    /**
     * Reassigned by filterList, reload and filterOtpAccounts. getItemCount and onBindViewHolder
     * read whichever list it holds at that moment.
     */
    private List<OtpAccount> accounts;
    private OtpAccountManager accountManager;
    /**
     * When true, the manager's current account is inserted at index 0 ahead of the loaded
     * accounts.
     */
    private Boolean showFavorites = false;
    /**
     * Starts from the stored preference value. The two-argument constructor applies it through
     * filterList.
     */
    private String filterText = Prefs.getInstance().getValue();
    /**
     * Filled asynchronously by the checkIcon callback and read back by issuer in onBindViewHolder.
     * A missing or false entry makes the row load its icon through FavIconUtil.showFavIcon instead.
     */
    private HashMap<String, Boolean> iconLoaded = new HashMap<>();
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that built the
     * adapter.
     */
    private Handler handler;
    /**
     * Non-null only while the once-a-second loop is scheduled. startRefreshTimer uses it as a
     * guard against starting a second loop.
     */
    private Runnable refreshTask;
    private OtpActionListener listener;
    /**
     * Kept so that filterList can scroll back to the top after a new filter.
     */
    private RecyclerView recyclerView;

    /**
     * Matches when the query appears, ignoring case, in the issuer or the account name, or when
     * the query is one of the filter-type keywords handled by matchesAccount.
     */
    class OtpAccountFilter implements AppFilter<OtpAccount> {
        private final String query;

        OtpAccountFilter(String query) {
            this.query = query;
        }

        @Override
        public boolean apply(@NonNull OtpAccount item) {
            return StringUtils.containsIgnoreCase(item.getIssuer(), query) ||
                   StringUtils.containsIgnoreCase(item.getAccountName(), query) ||
                   matchesAccount(item);
        }

        /**
         * Maps a keyword query to a usage test. The onlineOTP keyword keeps every account whose
         * usage is not OfflineOtp, offlineOTP keeps only OfflineOtp accounts, and allOTP keeps
         * all. Any other query gives false here, leaving the text match in apply to decide.
         */
        public boolean matchesAccount(@NonNull OtpAccount item) {
            boolean matches = false;
            if (OtpFilterType.onlineOTP.getValue().equalsIgnoreCase(query))
                matches = (OtpAccount.Usage.OfflineOtp != item.getUsage());
            else if (OtpFilterType.offlineOTP.getValue().equalsIgnoreCase(query))
                matches = (OtpAccount.Usage.OfflineOtp == item.getUsage());
            else if (OtpFilterType.allOTP.getValue().equalsIgnoreCase(query))
                matches = true;

            return matches;
        }
    }

    /**
     * Loads the raw account list at once. Filtering, deduplication and icon checks are left to the
     * two-argument constructor, reload or filterList.
     */
    public OtpAccountAdapter(@NonNull Context context) {
        this.context = context;
        accountManager = IdentityApplication.getInstance().getAppComponent();
        accounts = loadAccounts();
        handler = new Handler();
    }

    public OtpAccountAdapter(@NonNull Context context, boolean showFavorites) {
        this(context);
        this.showFavorites = showFavorites;
        if (this.showFavorites) {
            accounts.add(0, accountManager.getCurrentAccount());
        }
        // filterList reloads from the manager and adds the favorite again itself, so the list
        // built above is replaced by the filtered, deduplicated one.
        filterList(filterText);
        loadIssuerStates();
    }

    /**
     * Keeps the first account for each Base32 secret and drops later ones with the same secret,
     * preserving order. For example, [A(s1), B(s2), C(s1)] becomes [A, B]. A favorite inserted at
     * index 0 therefore wins over any loaded account that shares its secret. blockingGet runs the
     * RxJava chain synchronously on the calling thread.
     */
    private void filterOtpAccounts() {
        int origSize = accounts.size();
        OtpAccount [] otpAccAr = new OtpAccount[accounts.size()];
        accounts.toArray(otpAccAr);
        Observable<OtpAccount> obeservable =
                Observable.fromArray(otpAccAr);

        List<OtpAccount> results = obeservable.distinct(OtpAccount::getBase32Secret).toList().blockingGet();
        LogUtil.debug("OtpAccountAdapter","filterOtpAccounts: otpAccounts.size: " + results.size() + "originalSize: " + origSize);
        accounts = results;
    }

    private void showOfflinePasscodeMessage() {
        DialogUtils.showMessageDialog(context, "", context.getString(R.string.offline_passcode_message),
                (dialog, which) -> dismissDialog(dialog, which),
                context.getResources().getString(R.string.alert_ok));
    }

    private void notifyData() {
        notifyDataSetChanged();
    }

    /**
     * Starts one availability check per account in the current list. Results are stored by
     * putIssuerState whenever each callback runs, so rows may bind before iconLoaded has an
     * answer.
     */
    private void loadIssuerStates() {
        for (OtpAccount otpAccount : accounts) {
            String issuer = otpAccount.getIssuer();
            FavIconUtil iconUtil = new FavIconUtil(issuer);
            iconUtil.checkFavIconAvailability((url, valid) -> putIssuerState(url, valid));
        }
    }

    private void putIssuerState(String url, boolean valid) {
        iconLoaded.put(url, valid);
    }

    private void onSubmitCode( OtpAccount otpAccount, View view ) {
        listener.onSubmit(otpAccount);
    }

    private void onOfflineClick( View view ) {
        showOfflinePasscodeMessage();
    }

    private void onCopyClick(OtpAccount account, View view) {
        // The copy action fires only when a listener is set and the account has a non-blank code.
        if( listener != null && StringUtils.isNoneBlank(account.getOtpCode()) ) {
            listener.onCopy(account);
        }
    }

    private void onInfoClick( OtpAccount otpAccount, View view ) {
        listener.onInfo(otpAccount);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Does nothing if a loop is already running or the list is empty. The task schedules itself
     * again 1000 ms after each run, so notifyDataSetChanged fires about once a second until
     * stopRefreshTimer removes it.
     */
    public void startRefreshTimer() {
        if( refreshTask == null && accounts.size() > 0) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    notifyData();
                    handler.postDelayed(this, 1000);
                }
            };
            handler.post(refreshTask);
        }
    }

    public void stopRefreshTimer() {
        if( refreshTask != null ) {
            // Removing the callbacks and clearing the field together lets a later
            // startRefreshTimer create a fresh loop.
            handler.removeCallbacks(refreshTask);
            refreshTask = null;
        }
    }

    /**
     * Rebuilds from the manager without applying filterText. Whether the favorite row is shown is
     * read again from the mobile-auth setting, which requires context to be an Activity for the
     * cast.
     */
    public void reload() {
        accounts = loadAccounts();
        showFavorites = AuthenticatorViewManager.isMobileAuthEnabled((Activity)context);
        if( showFavorites ) {
            accounts.add(0, accountManager.getCurrentAccount());
        }

        loadIssuerStates();
        filterOtpAccounts();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from the account's hashCode, so accounts with equal hash codes share
        // an id.
        return accounts.get(position).hashCode();
    }

    /**
     * Every call starts from a fresh load, so successive filters replace rather than narrow each
     * other. An empty or null query keeps every account. The result then has icon checks started,
     * is deduplicated by secret, is redrawn, and is scrolled to the top if a RecyclerView is
     * attached.
     */
    public void filterList(String filterText) {
        this.filterText = filterText;
        final List<AppFilter<OtpAccount>> filters = new ArrayList<>();
        List<OtpAccount> accountList = loadAccounts();
        if (showFavorites) {
            accountList.add(0, accountManager.getCurrentAccount());
        }

        if (TextUtils.isEmpty(filterText)) {
            accounts  = accountList;
        } else {
            filters.add(new OtpAccountFilter(filterText));
            accounts = ItemFilters.filterItems(filters, accountList);
        }

        loadIssuerStates();
        filterOtpAccounts();
        notifyDataSetChanged();
        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public List<OtpAccount> loadAccounts() {
        return accountManager.getAccounts();
    }

    /**
     * Reapplies the current filter, then keeps the refresh loop running only while there are rows
     * to show.
     */
    public void refresh() {
        filterList(filterText);

        if( getItemCount() > 0 ) {
            startRefreshTimer();
        }else {
            stopRefreshTimer();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull OtpAccountViewHolder holder, int position) {
        final OtpAccount account = accounts.get(position);
        // Runs on every bind before getOtpCode is read. While the refresh task runs, this happens
        // about once a second for each visible row.
        OtpUtil.refreshCode(account);


        String issuer = account.getIssuer();
        if (StringUtils.isBlank(account.getIssuer())) {
            issuer = context.getString(R.string.unknown_issuer);
        }
        holder.issuerText.setText(issuer);

        // Both branches set the text size, so a recycled row never keeps the size from its
        // previous account.
        if (StringUtils.isBlank(account.getOtpCode())) {
            holder.codeText.setText(context.getString(R.string.otp_refresh_to_get_code2));
            holder.codeText.setTextSize(30);
        } else {
            holder.codeText.setText(account.getOtpCode());
            holder.codeText.setTextSize(48);
        }

        if (position != -1) {
            // Rows whose endpoint type is 0 get a fixed label and icon, no issuer line, a visible
            // submit button and help icon, and no offline marker. Each branch sets every
            // visibility so recycled rows carry no stale state.
            if (accounts.get(position).getEndpointType() == 0) {
                holder.accountNameText.setText(R.string.mobile_authenticator_totp);
                holder.brandImage.setImageResource(R.drawable.ic_mobile_authenticator);
                holder.brandImage.setBackground(null);
                holder.issuerText.setVisibility(View.GONE);
                holder.submitButton.setVisibility(View.VISIBLE);
                holder.offlineIcon.setVisibility(View.GONE);
                holder.helpIcon.setVisibility(View.VISIBLE);
            } else {
                holder.accountNameText.setText(account.getAccountName());
                holder.issuerText.setVisibility(View.VISIBLE);
                if (OtpUtil.isSubmittable(account)) {
                    holder.submitButton.setVisibility(View.VISIBLE);
                    holder.brandImage.setImageResource(R.drawable.ic_crk_logo);
                    holder.brandImage.setBackground(null);
                } else {
                    holder.submitButton.setVisibility(View.GONE);

                    // The key is the displayed issuer computed above, so a blank issuer looks up
                    // the unknown-issuer label string.
                    Boolean isValid = iconLoaded.get(issuer);
                    String url = FavIconUtil.Companion.buildFavIconUrl(issuer);
                    if (isValid != null && isValid) {
                        holder.brandImage.setData(url);
                        holder.brandImage.setBackground(null);
                    } else {
                        FavIconUtil utilKit = new FavIconUtil(issuer);
                        utilKit.showFavIcon(holder.brandImage);
                    }
                }

                // Only accounts with OfflineOtp usage show the offline marker; tapping it opens
                // the offline passcode dialog.
                if (account.getUsage() == OtpAccount.Usage.OfflineOtp) {
                    holder.offlineIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.offlineIcon.setVisibility(View.GONE);
                }
                holder.helpIcon.setVisibility(View.GONE);
            }
        }
        // Listeners are attached again on every bind because holders are recycled. Each lambda
        // captures the account of this bind.
        holder.submitButton.setOnClickListener( view -> onSubmitCode(account, view) );
        holder.offlineIcon.setOnClickListener( this::onOfflineClick );
        holder.codeText.setOnClickListener( view -> onCopyClick(account, view ) );
        // Switches the code colour when the progress bar enters or leaves its warning state.
        holder.expiredProgress.setOnWarningChangedListener(new WarningProgressBar.OnWarningChangedListener() {
            @Override
            public void onWarningChanged(boolean isWarning) {
                if( isWarning ) {
                    holder.codeText.setTextColor(ContextCompat.getColor(context, R.color.otp_code_warning_color));
                }else {
                    holder.codeText.setTextColor(ContextCompat.getColor(context, R.color.otp_code_default_color));
                }
            }
        });

        // The bar spans the account period, with the remaining seconds as progress. For example, a
        // 30-second period with 12 seconds left fills 12 of 30.
        holder.expiredProgress.setMax(account.getPeriod());
        holder.expiredProgress.setProgress(OtpUtil.remainingSeconds(account));
        holder.helpIcon.setOnClickListener( view -> onInfoClick(account, view) );
        holder.moreMenuImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, so menu pruning always reflects the account's
                // current state.
                PopupMenu popup = new PopupMenu(context, holder.moreMenuImage);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.otp_account_item_menu, popup.getMenu());

                // set color for Delete item
                final int itemId = R.id.delete_account_menu;
                MenuItem deleteMenuItem = popup.getMenu().findItem(itemId);
                // Wraps the Delete title in a span coloured across its full length, from 0 to
                // textLength.
                SpannableString spanString = new SpannableString(deleteMenuItem.getTitle());
                final int textLength = spanString.length();
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.otp_account_menu_delete_color)), 0, textLength, 0);
                deleteMenuItem.setTitle(spanString);

                // show CMA related menu itmes
                LogUtil.info("OtpAccountAdapter", "IsCMA: " + account.getEndpointType() );
                // Endpoint type 1 drops settings. Type 0 drops settings and delete, and every type
                // other than 0 drops account info.
                if (account.getEndpointType() == 1) {
                    popup.getMenu().removeItem( R.id.account_settings_menu );
                }
                if (account.getEndpointType() == 0) {
                    popup.getMenu().removeItem(R.id.account_settings_menu);
                    popup.getMenu().removeItem(R.id.delete_account_menu);
                }else {
                    popup.getMenu().removeItem( R.id.account_info );
                }
                //don't show submit code item in popup menu if code is not submittable
                if( !OtpUtil.isSubmittable(account) && (account.getEndpointType() != 0) ) {
                    popup.getMenu().removeItem( R.id.submit_code_menu );
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if( account != null ) {
                            switch (item.getItemId()) {
                                case R.id.copy_code_menu:
                                    listener.onCopy(account);
                                    break;
                                case R.id.submit_code_menu:
                                    listener.onSubmit(account);
                                    break;
                                case R.id.account_info:
                                    listener.onInfo(account);
                                    break;
                                case R.id.account_settings_menu:
                                    listener.onSettings(account);
                                    break;
                                case R.id.delete_account_menu:
                                    listener.onDelete(account);
                                    break;
                                default:
                                    LogUtil.error("OtpAccountAdapter", "Unknown id: " + item.getItemId());
                                    break;
                            }
                        }
                        // Returns true for every click, marking it handled, including unknown ids,
                        // which are only logged.
                        return true;
                    }
                });
                // The more-menu image stays selected while the popup is open and is cleared when
                // the popup is dismissed.
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        holder.moreMenuImage.setSelected(false);
                    }
                });

                // Showing the popup menu
                popup.show();
                holder.moreMenuImage.setSelected(true);
            }
        });
    }

    @NonNull
    @Override
    public OtpAccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, because RecyclerView
        // adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.otp_account_item, parent, false);
        OtpAccountViewHolder holder = new OtpAccountViewHolder(v);

        holder.issuerText = (TextView)v.findViewById(R.id.issuer_text);
        holder.accountNameText = (TextView)v.findViewById(R.id.account_name_text);
        holder.codeText = (TextView)v.findViewById(R.id.code_text);
        holder.expiredProgress = (WarningProgressBar) v.findViewById(R.id.expired_progress);
        holder.moreMenuImage = (ImageView)v.findViewById(R.id.more_menu_image);
        holder.brandImage = (WebImageView)v.findViewById(R.id.iv_brandimage);
        holder.submitButton = (ImageButton)v.findViewById(R.id.btnSubmitAuthOtp);
        holder.helpIcon = (ImageView)v.findViewById(R.id.help_icon);
        holder.offlineIcon = (ImageView)v.findViewById(R.id.iv_offline);
        return holder;
    }

    /**
     * Its view fields are filled once in onCreateViewHolder and reused on every bind.
     */
    public static class OtpAccountViewHolder extends RecyclerView.ViewHolder {
        public TextView issuerText;
        public TextView accountNameText;
        public TextView codeText;
        public ImageView moreMenuImage;
        public ImageButton submitButton;
        public ImageView helpIcon;
        public WarningProgressBar expiredProgress;
        public WebImageView brandImage;
        public ImageView offlineIcon;

        public OtpAccountViewHolder( View v ) {
            super(v);
        }
    }

    public void setListener(OtpActionListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the row and menu actions, each with the account the row was bound to.
     */
    public interface OtpActionListener {
        public abstract void onSubmit(OtpAccount account);
        public abstract void onSettings(OtpAccount account);
        public abstract void onDelete(OtpAccount account);
        public abstract void onInfo(OtpAccount account);
        public abstract void onCopy(OtpAccount account);
    }
}
