/*
 * Lists web apps in a RecyclerView, with header rows that take a WebAppTag and app rows that take
 * a WebApp. Binding an app row sets its icon and description, then dims it and shows marker icons
 * based on the app's flags, its install state and one stored preference. Each row's overflow image
 * opens a popup menu whose choices open the details screen or add a shortcut. The image stays
 * selected while the menu is open.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.appmanager.WebApp;
import app.appmanager.WebAppTag;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import app.shortcut.ShortcutSyncProvider;

import com.telravio.directcontrol.activity.WebAppDetailsActivity;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

public class WebAppListAdapter extends BaseListAdapter<BaseListAdapter.ListItem> {
    public WebAppListAdapter(Context context) {
        super(context);
    }

    /**
     * Returns true for every item, so each click counts as handled; ids other than the two checked
     * do nothing.
     */
    private boolean onMenuItemClick(WebApp app, MenuItem item) {
        if (item.getItemId() == R.id.app_settings_menu) {
            openDetails(context, app);
        } else if (item.getItemId() == R.id.app_shortcut_menu) {
            ShortcutSyncProvider.getInstance().addWebAppShortcut(app);
        }
        return true;
    }

    private static void deselectItem(WebAppViewHolder holder, PopupMenu popupMenu) {
        holder.moreMenu.setSelected(false);
    }

    private void showPopupMenu(WebAppViewHolder holder, WebApp app, View v) {
        // A new menu is built on each tap, anchored on the row's overflow image.
        PopupMenu popupMenu = new PopupMenu(context, holder.moreMenu);
        popupMenu.getMenuInflater().inflate(R.menu.webapp_item_menu, popupMenu.getMenu());
        // A profile owner gets no shortcut entry. It is removed after inflating, so the rest of
        // the menu stays.
        if (AfwUtils.isProfileOwner(context)) {
            popupMenu.getMenu().removeItem(R.id.app_shortcut_menu);
        }

        popupMenu.setOnMenuItemClickListener(item -> onMenuItemClick(app, item));
        // Clears the selected state set below once the menu closes, whichever way it is closed.
        popupMenu.setOnDismissListener(menu -> deselectItem(holder, menu));
        popupMenu.show();
        holder.moreMenu.setSelected(true);
    }

    public static void openDetails(Context context, WebApp app) {
        Intent intent = new Intent(context, WebAppDetailsActivity.class);
        // The whole WebApp object is put in the extra under the key extra_webapp.
        intent.putExtra("extra_webapp", app);
        context.startActivity(intent);
    }

    private static class WebAppViewHolder extends RecyclerView.ViewHolder {
        ImageView newBadge;
        WebImageView icon;
        TextView name;
        ImageView moreMenu;
        ImageView lockedIcon, unsupportedIcon, sharedIcon;

        WebAppViewHolder(View itemView) {
            super(itemView);
            newBadge = (ImageView) itemView.findViewById(R.id.newapp_image);
            icon = (WebImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name_text);
            moreMenu = (ImageView) itemView.findViewById(R.id.more_menu_image);
            lockedIcon = (ImageView) itemView.findViewById((R.id.locked_image));
            unsupportedIcon = (ImageView) itemView.findViewById((R.id.notsupportted_image));
            sharedIcon = (ImageView) itemView.findViewById(R.id.shared_image);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.webapp_header_text);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        return new WebAppViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_web_list_item, parent, false));
    }

    @Override
    protected RecyclerView.ViewHolder createSpecialViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_web_list_header, parent, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions routed here must hold a WebApp value.
        WebApp app = (WebApp) items.get(position).value;
        WebAppViewHolder targetHolder = (WebAppViewHolder) holder;

        targetHolder.icon.setData(app.icon);
        targetHolder.name.setText(app.description);
        // Captures this holder and this app, replacing any listener left from the row's previous
        // bind.
        targetHolder.moreMenu.setOnClickListener(v -> showPopupMenu(targetHolder, app, v));

        // The unsupported marker shows for system apps, or for favourite apps that are installed,
        // but only while PREF_SHOW_ALL_WEBAPP is true, which is its value when unset. Example:
        // system true with the preference unset gives VISIBLE, while favourite true but not
        // installed gives GONE.
        int visibleUnsupport = (app.system
                || (app.favorite && app.installed))
                && PrefUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true)
                ? View.VISIBLE : View.GONE;
        boolean inactive = false;

        // A row is inactive when the unsupported marker shows or when installState is 2; that
        // state also shows the locked icon below.
        switch (visibleUnsupport) {
            case View.VISIBLE:
                inactive = true;
                break;
            default:
                if (app.installState == 2) {
                    inactive = true;
                }
                break;
        }

        targetHolder.unsupportedIcon.setVisibility(visibleUnsupport);
        targetHolder.lockedIcon.setVisibility(app.installState == 2 ? View.VISIBLE : View.GONE);
        int visibleLock = View.GONE;
        // The shared icon depends on hasCredentials alone.
        if (app.hasCredentials) {
            visibleLock = View.VISIBLE;
        }
        targetHolder.sharedIcon.setVisibility(visibleLock);

        // Inactive rows draw the icon and name at 40% opacity. The alpha is set on every bind, so
        // a recycled row goes back to full opacity.
        final float alpha = inactive ? 0.4f : 1.0f;
        targetHolder.icon.setAlpha(alpha);
        targetHolder.name.setAlpha(alpha);
        // INVISIBLE keeps the badge's space, so names stay aligned whether or not the badge shows.
        targetHolder.newBadge.setVisibility(app.needsUpdate ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindSpecialViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows must hold a WebAppTag; a blank label falls back to the group name.
        WebAppTag tag = (WebAppTag) items.get(position).value;
        ((HeaderViewHolder) holder).title.setText(StringUtils.isBlank(tag.label) ? tag.group : tag.label);
    }
}
