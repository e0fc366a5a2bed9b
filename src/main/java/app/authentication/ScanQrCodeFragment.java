/*
 * Hosts a camera barcode view that decodes one code and passes its text to the hosting
 * ScanQRCodeActivity. Scanning starts when the view is created, and onPause and onResume pause and
 * restart the camera along with the fragment.
 */
package app.authentication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telravio.directcontrol.activity.ScanQRCodeActivity;
import com.telravio.mdm.samsung.R;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

public class ScanQrCodeFragment extends Fragment {
    private CompoundBarcodeView barcodeView;
    private BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Results without text are ignored. The host must be a ScanQRCodeActivity, or the cast
            // throws ClassCastException.
            if (result != null && result.getText() != null) {
                ((ScanQRCodeActivity) getActivity()).returnResult(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_qr_code_fragment, container, false);

        barcodeView = (CompoundBarcodeView) view.findViewById(R.id.barcode_scanner);
        // decodeSingle stops after the first decoded result; scanning again needs a new call.
        barcodeView.decodeSingle(scanCallback);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        barcodeView.resume();
    }
}
