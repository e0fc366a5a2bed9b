/*
 * Dialog fragment base that keeps one Toolbar found in its view and offers helpers to set its
 * title, navigation icon and menu. findToolbar must succeed before setNavigationAction or
 * inflateToolbarMenu, which use the field with no null check; setToolbarTitle does nothing when
 * none was found.
 */
package app.authentication;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.telravio.mdm.samsung.R;

public abstract class ToolbarDialogFragment extends DialogFragment {

    /**
     * Null until findToolbar finds a Toolbar.
     */
    private Toolbar toolbar;

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Looks up the toolbar with the default id.
     *
     * @param v: view containing the toolbar
     */
    protected boolean initToolbar(View v) {
        return findToolbar(v, R.id.toolBar);
    }

    protected boolean findToolbar(View v, int id) {
        View view = v.findViewById(id);
        // A missing view or a view of another type returns false and leaves any previously found
        // toolbar in place.
        if (view == null || !(view instanceof Toolbar)) {
            return false;
        }

        toolbar = (Toolbar) view;
        return true;
    }

    protected void setNavigationAction(int iconRes, android.view.View.OnClickListener listener) {
        toolbar.setNavigationIcon(iconRes);
        toolbar.setNavigationOnClickListener(listener);
    }

    protected void setToolbarTitle(String title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    protected void inflateToolbarMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }
}
