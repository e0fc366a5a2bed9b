/*
 * Exposes the user-info layout's avatar, company and username views as fields, which the protected
 * constructor stores after ViewDataBinding's setup.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.telravio.directcontrol.activity.view.CircleImageView;

public abstract class UserInfoBinding extends ViewDataBinding {
  public final CircleImageView avatarImage;

  public final TextView companyText;

  public final TextView usernameText;

  protected UserInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircleImageView avatarImage, TextView companyText, TextView usernameText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarImage = avatarImage;
    this.companyText = companyText;
    this.usernameText = usernameText;
  }
}
