/*
 * Fragment base that finds a Toolbar in its view, installs it as the host's support action bar,
 * and toggles the up arrow. The host activity must be a ToolbarActivity, or the casts throw
 * ClassCastException.
 */
package app.authentication;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telravio.mdm.samsung.R;

import activity.behavior.ToolbarActivity;

public class ToolbarFragment extends Fragment {

    private Toolbar toolbar;

    protected boolean initToolbar(View v) {
        return findToolbar(v, R.id.toolBar);
    }

    protected boolean findToolbar(View v, int id) {
        View view = v.findViewById(id);
        // On failure the host's action bar is left unchanged.
        if (view == null || !(view instanceof Toolbar)) {
            return false;
        }

        toolbar = (Toolbar) view;
        ((ToolbarActivity) getActivity()).setSupportActionBar(toolbar);
        return true;
    }

    protected boolean isActive() {
        // Active means not detached and still attached to an activity.
        return !isDetached() && getActivity() != null;
    }

    /**
     * Needs the host's getSupportActionBar() to be non-null, for example after findToolbar
     * succeeded.
     */
    protected void setHomeAsUpEnabled(boolean enabled) {
        ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    protected void setHomeAsUpVisible(boolean visible){
        ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }
}
