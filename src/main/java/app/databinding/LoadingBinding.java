/*
 * Gives typed access to the loading layout's root, message text and progress bar. The subclass
 * passes them in root, text, bar order, which differs from the field order above.
 */
package app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class LoadingBinding extends ViewDataBinding {
  public final TextView loadingText;

  public final ProgressBar progressBar;

  public final RelativeLayout rootLayout;

  protected LoadingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout rootLayout, TextView loadingText, ProgressBar progressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rootLayout = rootLayout;
    this.loadingText = loadingText;
    this.progressBar = progressBar;
  }
}
