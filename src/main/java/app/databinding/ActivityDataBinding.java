/*
 * Holds the views of one data-bound layout and the variables bound to it, on top of
 * ViewDataBinding. The constructor receives each view once and keeps it in a final public field,
 * so callers reach the text views, card, progress bars, icon and root layout directly. Four
 * protected fields carry the bound variables, whose setters stay abstract for a subclass to
 * implement.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import callback.Listener;

import com.telravio.directcontrol.activity.view.WarningProgressBar;

import callback.Callback;
import webapps.totp.WebAppsTotpViewModel;

public abstract class ActivityDataBinding extends ViewDataBinding {

  public final TextView detailText ;
  public final TextView labelText ;
  public final CardView card ;
  public final TextView descriptionText ;
  public final WarningProgressBar warningProgressBar ;
  public final ProgressBar progressBar ;
  public final ImageView iconImage ;
  public final ConstraintLayout rootLayout ;
  public final TextView valueText ;
  public final TextView subtitleText ;
  public final TextView titleText ;
  protected Listener dataModel;
  protected WebAppsTotpViewModel viewModel;
  protected Callback itemModel;
  /**
   * Boxed Boolean, so besides true and false this variable can also hold null.
   */
  protected Boolean enabled;

  /**
   * Passes bindingComponent, root and localFieldCount to ViewDataBinding before assigning the
   * views; each view argument lands in the field of the same name.
   */
  protected ActivityDataBinding(Object bindingComponent, View root, int localFieldCount, TextView detailText, TextView labelText, CardView card, TextView descriptionText, WarningProgressBar warningProgressBar, ProgressBar progressBar, ImageView iconImage, ConstraintLayout rootLayout, TextView valueText, TextView subtitleText, TextView titleText) {
    super(bindingComponent, root, localFieldCount);
    this.detailText = detailText;
    this.labelText = labelText;
    this.card = card;
    this.descriptionText = descriptionText;
    this.warningProgressBar = warningProgressBar;
    this.progressBar = progressBar;
    this.iconImage = iconImage;
    this.rootLayout = rootLayout;
    this.valueText = valueText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  public abstract void setDataModel(Listener dataModel);

  public abstract void setViewModel(WebAppsTotpViewModel viewModel);

  public abstract void setItemModel(Callback itemModel);

  public abstract void setEnabled(Boolean enabled);
}
