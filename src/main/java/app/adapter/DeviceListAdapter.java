/*
 * Shows a list of devices, one row for each DeviceInfo wrapped in a DeviceItem. setDevices
 * replaces the whole list and rebinds every row. Binding then reads each item's precomputed fields
 * for the icon, the name, the last-seen text, the enrollment status with a matching colour, and an
 * optional phone number. Row ids come from the hash of each item's device id.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.model.DeviceInfo;

import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.mdm.samsung.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DeviceListAdapter extends BaseListAdapter<DeviceItem> {

    public DeviceListAdapter(Context context) {
        super(context);
    }

    /**
     * The enrolled flag wins over the state string; otherwise only the Unenrolled state gets its
     * own colour, found by comparing getStateLabel's resource id. Example: enrolled false with
     * state Unreachable falls through to the not-enrolled colour.
     */
    private int deviceStatusColor(DeviceItem item) {
        if (item.isEnrolled()) {
            return ContextCompat.getColor(context, R.color.device_status_enrolled);
        } else if (item.getStateLabel() == R.string.device_state_unenrolled) {
            return ContextCompat.getColor(context, R.color.device_status_un_enrolled);
        }

        return ContextCompat.getColor(context, R.color.device_status_not_enroll);
    }

    private void bindDevice(DeviceViewHolder holder, DeviceItem item) {
        // device icon
        if (StringUtils.isNotEmpty(item.getIconUrl())) {
            holder.icon.loadImageWithPlaceholder(item.getIconUrl(), false, R.drawable.ic_device_default);
        } else {
            holder.icon.setImageResource(R.drawable.ic_device_default);
        }

        // device name
        holder.name.setText(item.getDisplayName());

        // last seen
        holder.lastSeen.setText(context.getString(R.string.device_last_seen_format, item.getLastSeen()));

        // device status
        holder.status.setTextColor(deviceStatusColor(item));
        holder.status.setText(item.getStateLabel());
        // The number shows only when the device type allows it and a number exists. Both branches
        // set visibility because the holder may be recycled from a row that showed a number, and
        // GONE removes the row's space.
        if (item.isPhoneShown() && !TextUtils.isEmpty(item.getPhoneNumber())) {
            holder.phoneNumber.setText(item.getPhoneNumber());
            holder.phoneNumber.setVisibility(View.VISIBLE);
        } else {
            holder.phoneNumber.setVisibility(View.GONE);
        }
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_list_item, parent, false);
        return new DeviceViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // Returns the DeviceItem id, so equal device ids give equal row ids.
        return getItemAt(position).getId();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        bindDevice((DeviceViewHolder) holder, item);
    }

    public void setDevices(List<DeviceInfo> deviceList) {
        // update data list
        items.clear();
        for (DeviceInfo info : deviceList) {
            items.add(new DeviceItem(info));
        }

        // Signals a full data change, so every visible row is rebound rather than updated one by
        // one.
        notifyDataSetChanged();
    }

    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        WebImageView icon;
        TextView name;
        TextView lastSeen;
        TextView status;
        TextView phoneNumber;

        DeviceViewHolder(View itemView) {
            super(itemView);

            icon = (WebImageView) itemView.findViewById(R.id.device_icon); //device icon
            name = (TextView) itemView.findViewById(R.id.device_name); //device name
            phoneNumber = (TextView) itemView.findViewById(R.id.device_phone_number); //device phone number
            lastSeen = (TextView) itemView.findViewById(R.id.device_last_seen); //device last seen
            status = (TextView) itemView.findViewById(R.id.device_status); // device status (enrollment)
        }
    }
}
