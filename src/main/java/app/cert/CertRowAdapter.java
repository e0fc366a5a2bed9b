/*
 * Array adapter that renders each CertAuthInfo as a detail row with display name, issuer,
 * upper-cased thumbprint, an optional serial number and the formatted expiry date.
 */
package app.cert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import java.util.List;

public class CertRowAdapter extends ArrayAdapter<CertAuthInfo> {
    /**
     * Used both for inflating rows and for loading the header format strings.
     */
    private Context context;
    /**
     * List of the certificate information
     */
    private List<CertAuthInfo> certList;

    /**
     * Initialize the list and context.
     */
    public CertRowAdapter(Context context, List<CertAuthInfo> certList) {
        // The same list is handed to ArrayAdapter, so getCount and getItem cover the entries that
        // getView reads by position.
        super(context, R.layout.mideria_cert_row, certList);
        this.context = context;
        this.certList = certList;
    }

    /**
     * Set displayed information for each certificate
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = LayoutInflater.from(context);
        // 2. Get view
        View rowView = inflater.inflate(R.layout.mideria_cert_row, parent, false);
        // 3. Set row information
        TextView title = (TextView) rowView.findViewById(R.id.mideria_cert_title);
        // A new row is inflated on every call and convertView is ignored, so no state from a
        // previous row can carry over.
        title.setText(certList.get(position).getDisplayName());

        TextView issueHeader = (TextView) rowView.findViewById(R.id.mideria_cert_issue_header);
        // Header strings are format resources filled with an empty string, so their placeholder
        // renders as nothing.
        issueHeader.setText(String.format(context.getString(R.string.derived_creds_issued_by), ""));
        TextView issueText = (TextView) rowView.findViewById(R.id.mideria_cert_issue);
        issueText.setText(certList.get(position).getIssuer());

        TextView thumbprintHeader = (TextView) rowView.findViewById(R.id.mideria_cert_thumbprint_header);
        thumbprintHeader.setText(String.format(context.getString(R.string.derived_creds_thumbprint), ""));
        TextView thumbprintText = (TextView) rowView.findViewById(R.id.mideria_cert_thumbprint);
        thumbprintText.setText(certList.get(position).getThumbprint().toUpperCase());

        // Serial views are shown only when a serial number exists; otherwise they keep the
        // visibility set in the layout.
        if (certList.get(position).getSerialNumber() != null) {
            TextView serialNumberHeader = (TextView) rowView.findViewById(R.id.mideria_cert_serialnumber_header);
            serialNumberHeader.setText(String.format(context.getString(R.string.derived_creds_serial_number), ""));
            serialNumberHeader.setVisibility(View.VISIBLE);
            TextView serialNumberText = (TextView) rowView.findViewById(R.id.mideria_cert_serialnumber);
            serialNumberText.setText(certList.get(position).getSerialNumber().toUpperCase());
            serialNumberText.setVisibility(View.VISIBLE);
        }

        TextView expiresHeader = (TextView) rowView.findViewById(R.id.mideria_cert_expire_header);
        expiresHeader.setText(String.format(context.getString(R.string.derived_creds_expires), ""));
        TextView expiresText = (TextView) rowView.findViewById(R.id.mideria_cert_expire);
        // A stored expiry date that does not parse shows its raw text, and a null date leaves the
        // field empty.
        expiresText.setText(certList.get(position).getNotAfterFormatted());
        return rowView;
    }

}
