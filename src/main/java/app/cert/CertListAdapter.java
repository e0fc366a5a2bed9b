/*
 * Backs a single-choice ListView of CertAuthInfo entries, binding each row's name, issuer and
 * validity range and disabling rows whose certificate is outside its date range. Rows are recycled
 * through a ViewHolder kept in the view tag, so each bind first restores the enabled state that a
 * previously shown invalid row may have turned off. The radio button mirrors the ListView's
 * checked position rather than any selection kept in this adapter.
 */
package app.cert;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CertListAdapter extends BaseAdapter {

    /**
     * Caches a row's child views together with the radio button's clickable setting from the
     * layout, which is the baseline restored on every rebind.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView issuerView;
        TextView validityView;
        RadioButton selectedView;
        boolean selectedClickable;
    }

    private List<CertAuthInfo> certs;
    private Activity activity;

    public CertListAdapter(List<CertAuthInfo> certs, Activity activity) {
        this.activity = activity;
        this.certs = certs;
    }

    @Override
    public CertAuthInfo getItem(int position) {
        return certs.get(position);
    }

    @Override
    public int getCount() {
        return certs.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change if entries are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.certinfo_item, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.cert_item_name);
            holder.issuerView = (TextView) convertView.findViewById(R.id.cert_item_issuer);
            holder.validityView = (TextView) convertView.findViewById(R.id.cert_item_validity);
            holder.selectedView = (RadioButton) convertView.findViewById(R.id.cert_item_selected);
            // Captured once at inflation, before any invalid certificate can make the button
            // non-clickable.
            holder.selectedClickable = holder.selectedView.isClickable();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.nameView.setText(certs.get(position).getDisplayName());
        // The issuer is placed into a format string resource, so the resource must contain exactly
        // one placeholder.
        String message = String.format(activity.getString(R.string.dc_cert_issuer_name), certs.get(position).getIssuer());
        holder.issuerView.setText(message);
        // Reset to enabled because a recycled view may still carry the disabled state of an
        // invalid certificate it showed before.
        holder.nameView.setEnabled(true);
        holder.issuerView.setEnabled(true);
        holder.validityView.setEnabled(true);
        holder.selectedView.setEnabled(true);
        holder.selectedView.setClickable(holder.selectedClickable);
        String notBefore = certs.get(position).getNotBeforeFormatted();
        String notAfter = certs.get(position).getNotAfterFormatted();
        // Validity text and the validity check run only when both dates format to non-blank text;
        // with either date missing, the row stays enabled and no validity text is set here.
        if (StringUtils.isNotBlank(notBefore) && StringUtils.isNotBlank(notAfter)) {
            message = String.format(activity.getString(R.string.dc_cert_valid), notBefore, notAfter);
            holder.validityView.setText(message);
            if (!certs.get(position).isValid()) {
                holder.nameView.setEnabled(false);
                holder.nameView.setClickable(false);
                holder.issuerView.setEnabled(false);
                holder.issuerView.setClickable(false);
                holder.validityView.setEnabled(false);
                holder.validityView.setClickable(false);
                holder.selectedView.setEnabled(false);
                holder.selectedView.setClickable(false);
            }
        }
        // The parent is cast to ListView, so this adapter only works inside one. Only enabled
        // buttons are synced: with position 2 checked, row 2 shows checked and every other enabled
        // row shows unchecked. When nothing is checked, getCheckedItemPosition returns -1 and
        // every enabled row is unchecked.
        int setSelectedPos = ((ListView) parent).getCheckedItemPosition();
        if (holder.selectedView.isEnabled()) {
            holder.selectedView.setChecked(position == setSelectedPos);
        }

        return convertView;
    }


}
