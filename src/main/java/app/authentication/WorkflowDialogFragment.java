/*
 * Base for workflow dialogs tied to one notification button. onCreate reads the notification and
 * button id from the arguments and resolves that button's ConfirmationDialog data. onCreateDialog
 * makes the dialog non-cancelable, undimmed and pinned to the top right; on phones,
 * onActivityCreated then stretches the window to full screen with a transparent background.
 * onViewCreated wires the toolbar so the submit item calls the subclass's onSubmit and the close
 * icon dismisses the dialog.
 */
package app.authentication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import app.util.AppLockUtils;
import notification.ConfirmationDialog;
import notification.GenericNotification;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

public abstract class WorkflowDialogFragment extends ToolbarDialogFragment implements Toolbar.OnMenuItemClickListener {
    /**
     * These stay null when the arguments lack the matching extras.
     */
    protected String buttonIdentifier;
    protected GenericNotification notificationItem;
    protected ConfirmationDialog notificationAction;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tablets keep the default dialog size and top-right position.
        if (!AppLockUtils.isTablet(getContext())) {
            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null when no arguments were set, so the fragment must be created
        // with an arguments bundle.
        notificationItem = getArguments().getParcelable("extra_generic_notification_item");
        buttonIdentifier = getArguments().getString("extra_button_identifier");

        // notificationAction stays null without a notification or with an empty identifier. With
        // both present, the identifier must match an item, because the lookup result is
        // dereferenced.
        if (notificationItem != null&& StringUtils.isNotEmpty(buttonIdentifier)) {
            notificationAction = notificationItem.findItemByIdentifier(buttonIdentifier).getExtData();
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Both flags are set so the back key and outside taps cannot close the dialog; only the
        // close icon or subclass code dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.RIGHT | Gravity.TOP);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Window.requestFeature must be called before content is set, which is why it happens
            // while the dialog is being created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true consumes the submit click; other items return false and are left to other
        // handlers.
        if (item.getItemId() == R.id.action_submit) {
            onSubmit();
            return true;
        }
        return false;
    }

    protected abstract void onSubmit();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result is not checked. The layout must contain a Toolbar with id toolBar, because
        // the next two calls use the toolbar directly.
        initToolbar(view);
        inflateToolbarMenu(R.menu.workflow_fragment_menu, this);
        setNavigationAction(R.drawable.ic_close, (v) -> onCancelClicked(v));
    }

    private void onCancelClicked(View v) {
        dismiss();
    }
}
