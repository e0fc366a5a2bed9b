/*
 * Feeds a RecyclerView with two row kinds: app rows that show an icon, a name, an install or
 * update status button and download progress, and label rows that head a section as recommended or
 * optional. Each row's value is cast to MobileApp or to Boolean, depending on which holder kind
 * the base adapter asks for, so the list must hold those types at the matching positions. App rows
 * read the shared TaskQueue singleton on every bind to learn whether an app is queued and how far
 * it has got. Button taps go to the one listener given at construction.
 */
package app.adapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.appmanager.MobileApp;
import app.log.LogUtil;
import app.policy4.TaskQueue;
import app.util.AppLockUtils;

import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

public class AppListAdapter extends BaseListAdapter<BaseListAdapter.ListItem> {
    private static final String TAG = "f";
    /**
     * Shared by every app row; bind passes it into each row's click handler, so it is called with
     * whichever app that row showed last.
     */
    private OnAppSelectedListener listener;

    public interface OnAppSelectedListener {
        void onAppSelected(MobileApp app);
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        /**
         * Progress animation owned by this holder. It is kept so that a rebind of the recycled row
         * can end the previous animation before starting another on the same ProgressBar.
         */
        private Animator animator;

        WebImageView icon;
        TextView name;
        TextView statusButton;
        ProgressBar progressBar;
        CardView card;

        AppViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            icon = (WebImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name_text);
            statusButton = (TextView) itemView.findViewById(R.id.app_status_button);
            progressBar = (ProgressBar) itemView.findViewById(R.id.download_progressbar);
            card = (CardView) itemView.findViewById(R.id.cardView);
        }

        private static void notifyListener(OnAppSelectedListener callback, MobileApp app, View v) {
            callback.onAppSelected(app);
        }

        /**
         * Maps status to a label and a card colour. A queued app with status 0 or 2 shows the
         * installing label on light blue in place of its install or update action. A status
         * outside 0, 1 and 2 matches no case and leaves the text and colour from the row's
         * previous bind.
         */
        private void updateButton(MobileApp app) {
            // 0: not installed, 1: installed, 2: update available
            switch (app.status) {
                case 0:
                    if (TaskQueue.getInstance().containsTask(app)) {
                        statusButton.setText(context.getString(R.string.mobileapp_status_installing));
                        card.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue_light));
                    } else {
                        statusButton.setText(context.getString(R.string.mobileapp_status_install));
                        card.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue));
                    }
                    break;
                case 2:
                   if (TaskQueue.getInstance().containsTask(app)) {
                        statusButton.setText(context.getString(R.string.mobileapp_status_installing));
                        card.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_blue_light));
                    } else {
                        statusButton.setText(context.getString(R.string.mobileapp_status_update));
                        card.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_green));
                    }
                    break;
                case 1:
                    statusButton.setText(context.getString(R.string.mobileapp_status_installed));
                    card.setCardBackgroundColor(context.getResources().getColor(R.color.mobileapp_btn_bg_grey));
                    break;
            }
        }

        /**
         * Sets every view on each call because holders are recycled; a view left unset would keep
         * another app's value.
         */
        void bind(MobileApp app, OnAppSelectedListener callback) {

            icon.setData(app.icon);
            name.setText(app.displayName);
            // The lambda captures this app, and setting it again on each bind keeps taps pointed
            // at the row's current app.
            statusButton.setOnClickListener(v -> notifyListener(callback, app, v));
            updateButton(app);
            // In kiosk mode the whole status card is taken out of the layout, though updateButton
            // has still set its text and colour.
            card.setVisibility(AppLockUtils.isKioskEnabled() ? View.GONE : View.VISIBLE);
            if (TaskQueue.getInstance().containsTask(app)) {
                progressBar.setVisibility(View.VISIBLE);
                // Example: progress 0 gives an indeterminate bar, while progress 40 animates the
                // bar from its current value to 40.
                int progress = TaskQueue.getInstance().getProgress(app);
                LogUtil.debug(AppListAdapter.getTag(), "checkAppIsDownloading->" + progress);
                if (progress > 0) {
                    progressBar.setIndeterminate(false);
                    // Ending the old animator first jumps it to its end value, so two animators
                    // never write the same progress property at once.
                    if (animator != null) {
                        animator.end();
                        animator = null;
                    }
                    // With a single value, ObjectAnimator takes the bar's current progress as the
                    // start point.
                    animator = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    ((ObjectAnimator) animator).start();
                } else {
                    progressBar.setIndeterminate(true);
                }
            } else {
                // INVISIBLE rather than GONE keeps the bar's space, so rows have the same height
                // whether or not a download is running.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public AppListAdapter(Context context, OnAppSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.mobileapp_list_item, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder createSpecialViewHolder(ViewGroup parent) {
        return new LabelViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.applabel_list_item, parent, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions routed here must hold a MobileApp value; any other type fails this cast.
        MobileApp app = (MobileApp) items.get(position).value;
        ((AppViewHolder) holder).bind(app, listener);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindSpecialViewHolder(RecyclerView.ViewHolder holder, int position) {
        // true shows the recommended label and false the optional one.
        Boolean value = (Boolean) items.get(position).value;
        ((LabelViewHolder) holder).label.setText(value ? R.string.mobileapp_recommended : R.string.mobileapp_optional);
    }

    private static class LabelViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        LabelViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById((R.id.applabel_text));
        }
    }

    static String getTag() {
        return TAG;
    }
}
