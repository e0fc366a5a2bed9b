/*
 * Exposes the drawer layout's views as public final fields: the drawer list, the settings and lock
 * rows with their icons and labels, their bottom container and the root. A concrete subclass finds
 * the views and hands them to the protected constructor.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.NonScrollableListView;

public abstract class DrawerContentBinding extends ViewDataBinding {
  public final LinearLayout bottomContainer;

  public final LinearLayout containerLock;

  public final LinearLayout containerSettings;

  public final ImageView iconLock;

  public final ImageView iconSetting;

  public final RelativeLayout rootLayout;

  public final NonScrollableListView leftDrawerList;

  public final TextView textLock;

  public final TextView textSettings;

  /**
   * Views are stored by parameter position, so a subclass must follow this exact order; swapping
   * two views of the same type, such as the lock and settings containers, would compile but bind
   * the wrong view.
   */
  protected DrawerContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout bottomContainer, LinearLayout containerLock, LinearLayout containerSettings,
      ImageView iconLock, ImageView iconSetting, RelativeLayout rootLayout,
      NonScrollableListView leftDrawerList, TextView textLock, TextView textSettings) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomContainer = bottomContainer;
    this.containerLock = containerLock;
    this.containerSettings = containerSettings;
    this.iconLock = iconLock;
    this.iconSetting = iconSetting;
    this.rootLayout = rootLayout;
    this.leftDrawerList = leftDrawerList;
    this.textLock = textLock;
    this.textSettings = textSettings;
  }
}
