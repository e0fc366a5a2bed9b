package androidx.databinding;

import android.view.View;

import com.telravio.mdm.samsung.R;

import app.databinding.BarcodeScannerImplBinding;
import app.databinding.ContentFrameBinding;
import app.databinding.DrawerContentBindingImpl;
import app.databinding.FrameContainerBinding;
import app.databinding.LoadingBindingImpl;
import app.databinding.MainDrawerBinding;
import app.databinding.ApproveRequestBindingImpl;
import app.databinding.AuthenticatorOtpBinding;
import app.databinding.RightToolbarBinding;
import app.databinding.SearchUsersBinding;
import app.databinding.SingleFrameBinding;
import app.databinding.ToolbarTabBinding;
import app.databinding.UserInfoBindingImpl;

/**
 * Maps each data-bound layout of the app to its binding class in app.databinding (normally
 * written by the data-binding compiler). A layout with a tablet variant is told apart by the tag
 * of its root ("layout-sw600dp/..."). DataBindingUtil looks this class up by name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final String TABLET = "layout-sw600dp/";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        boolean tablet = tag.toString().startsWith(TABLET);
        if (layoutId == R.layout.main_drawer_activity) {
            return new MainDrawerBinding(component, view);
        } else if (layoutId == R.layout.maindrawer_title) {
            return tablet ? new RightToolbarBinding(component, view) : new ToolbarTabBinding(component, view);
        } else if (layoutId == R.layout.maindrawer_content) {
            return tablet ? new ContentFrameBinding(component, view) : new SingleFrameBinding(component, view);
        } else if (layoutId == R.layout.view_left_drawer) {
            return new DrawerContentBindingImpl(component, view);
        } else if (layoutId == R.layout.user_info) {
            return new UserInfoBindingImpl(component, view);
        } else if (layoutId == R.layout.authenticator_layout) {
            return new AuthenticatorOtpBinding(component, view);
        } else if (layoutId == R.layout.loading_progressbar) {
            return new LoadingBindingImpl(component, view);
        } else if (layoutId == R.layout.scan_qr_code_fragment) {
            return new BarcodeScannerImplBinding(component, view);
        } else if (layoutId == R.layout.activity_authentication_approve) {
            return new FrameContainerBinding(component, view);
        } else if (layoutId == R.layout.fragment_authentication_dialog) {
            return new ApproveRequestBindingImpl(component, view);
        } else if (layoutId == R.layout.activity_search_users) {
            return new SearchUsersBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout of the app has a <merge> root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        int slash = tag.indexOf('/');
        int end = tag.lastIndexOf("_0");
        if (slash < 0 || end <= slash) {
            return 0;
        }
        String name = tag.substring(slash + 1, end);
        switch (name) {
            case "main_drawer_activity": return R.layout.main_drawer_activity;
            case "maindrawer_title": return R.layout.maindrawer_title;
            case "maindrawer_content": return R.layout.maindrawer_content;
            case "view_left_drawer": return R.layout.view_left_drawer;
            case "user_info": return R.layout.user_info;
            case "authenticator_layout": return R.layout.authenticator_layout;
            case "loading_progressbar": return R.layout.loading_progressbar;
            case "scan_qr_code_fragment": return R.layout.scan_qr_code_fragment;
            case "activity_authentication_approve": return R.layout.activity_authentication_approve;
            case "fragment_authentication_dialog": return R.layout.fragment_authentication_dialog;
            case "activity_search_users": return R.layout.activity_search_users;
            default: return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
