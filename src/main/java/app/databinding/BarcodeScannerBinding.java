/*
 * Holds the barcode scanner view and the binding of an included loading layout, both handed in
 * once by a subclass through the protected constructor; loadingInclude is a nested binding with
 * its own views, not a single view.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.journeyapps.barcodescanner.CompoundBarcodeView;

public abstract class BarcodeScannerBinding extends ViewDataBinding {


    @NonNull
    public final CompoundBarcodeView barcodeView;
    @NonNull
    public final LoadingBinding loadingInclude;


    protected BarcodeScannerBinding(Object bindingComponent, View root, int localFieldCount
        , CompoundBarcodeView barcodeView
        , LoadingBinding loadingInclude
        ) {
        super(bindingComponent, root, localFieldCount);
        this.barcodeView = barcodeView;
        this.loadingInclude = loadingInclude;
    }


}
