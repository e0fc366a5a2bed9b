/*
 * Holds the main screen's drawer, progress bar and two nested bindings, one for the drawer title
 * and one for the drawer content, so callers reach the drawer's inner views through
 * drawerContent's own fields.
 */
package app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

public abstract class MainActivityBinding extends ViewDataBinding {
  public final DrawerLayout drawerLayout;

  public final DrawerContentBinding drawerContent;

  public final ProgressBar progressBar;

  public final DrawerTitleBinding userInfoLayout;

  protected MainActivityBinding(Object _bindingComponent, View _root, int _localFieldCount,
      DrawerLayout drawerLayout, DrawerTitleBinding userInfoLayout, DrawerContentBinding drawerContent,
      ProgressBar progressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.drawerLayout = drawerLayout;
    this.userInfoLayout = userInfoLayout;
    this.drawerContent = drawerContent;
    this.progressBar = progressBar;
  }
}
