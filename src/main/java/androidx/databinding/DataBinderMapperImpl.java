package androidx.databinding;

import android.view.View;

import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each data-bound layout of the app to its binding class in app.databinding (normally
 * written by the data-binding compiler). A layout with a tablet variant is told apart by the tag
 * of its root ("layout-sw600dp/..."). DataBindingUtil looks this class up by name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    private static final String TABLET = "layout-sw600dp/";
    private static final String PACKAGE = "app.databinding.";

    /** Layout name -> layout id. */
    private static final Map<String, Integer> LAYOUTS = new HashMap<>();
    /** Layout id -> binding class (phone, then tablet variant where one exists). */
    private static final Map<Integer, String[]> BINDINGS = new HashMap<>();

    static {
        add("main_drawer_activity", R.layout.main_drawer_activity, "MainDrawerBinding");
        add("maindrawer_title", R.layout.maindrawer_title, "ToolbarTabBinding", "RightToolbarBinding");
        add("maindrawer_content", R.layout.maindrawer_content, "SingleFrameBinding", "ContentFrameBinding");
        add("view_left_drawer", R.layout.view_left_drawer, "DrawerContentBindingImpl");
        add("user_info", R.layout.user_info, "UserInfoBindingImpl");
        add("authenticator_layout", R.layout.authenticator_layout, "AuthenticatorOtpBinding");
        add("loading_progressbar", R.layout.loading_progressbar, "LoadingBindingImpl");
        add("scan_qr_code_fragment", R.layout.scan_qr_code_fragment, "BarcodeScannerImplBinding");
        add("activity_authentication_approve", R.layout.activity_authentication_approve, "FrameContainerBinding");
        add("fragment_authentication_dialog", R.layout.fragment_authentication_dialog, "ApproveRequestBindingImpl");
        add("activity_search_users", R.layout.activity_search_users, "SearchUsersBinding");
        add("search_user_list_item", R.layout.search_user_list_item, "CredentialItemBinding");
        add("alrovan_list_fragment", R.layout.alrovan_list_fragment, "AlroVanFragmentBinding");
        add("activity_date_picker", R.layout.activity_date_picker, "CalendarTimeBindingImpl");
        add("activity_sec_item_create", R.layout.activity_sec_item_create, "CredentialDetailBinding");
        add("activity_secure_items_cred_custom_fields", R.layout.activity_secure_items_cred_custom_fields, "EditItemFormBinding");
        add("activity_secure_item_view", R.layout.activity_secure_item_view, "ShareItemsBinding");
        add("activity_secure_item_share", R.layout.activity_secure_item_share, "ShareBinding");
        add("fragment_web_app_totp_view", R.layout.fragment_web_app_totp_view, "SeedVerificationBinding");
        add("customfieldsviewcommon", R.layout.customfieldsviewcommon, "CustomFieldsViewBindingImpl");
        add("secureitemsharedwithcommonview", R.layout.secureitemsharedwithcommonview, "SharedPermissionItemBinding");
        add("secureitemslistitem", R.layout.secureitemslistitem, "SecuredItemBindingImpl");
        add("secureitemlistheader", R.layout.secureitemlistheader, "TextItemBindingImpl");
        add("secureitemview_header", R.layout.secureitemview_header, "SecureItemDetailBinding");
        add("secureitem_customfields_shareview", R.layout.secureitem_customfields_shareview, "SecureItemDetailBindingImpl");
    }

    private static void add(String name, int layoutId, String... bindings) {
        LAYOUTS.put(name, layoutId);
        BINDINGS.put(layoutId, bindings);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        String[] bindings = BINDINGS.get(layoutId);
        if (bindings == null) {
            return null;
        }
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        boolean tablet = tag.toString().startsWith(TABLET) && bindings.length > 1;
        String name = PACKAGE + bindings[tablet ? 1 : 0];
        try {
            return (ViewDataBinding) Class.forName(name)
                    .getConstructor(DataBindingComponent.class, View.class)
                    .newInstance(component, view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot bind " + tag + " with " + name, e);
        }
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
        Integer id = LAYOUTS.get(tag.substring(slash + 1, end));
        return id == null ? 0 : id;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
