package activity.behavior;

import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telravio.mdm.samsung.R;

/**
 * Activity whose action bar is the Toolbar of its layout (id toolBar, or another one picked with
 * hasToolbar and configureToolbar).
 */
public class ToolbarActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Toolbar foundToolbar;

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * True when the layout holds a Toolbar with this id; configureToolbar then uses it.
     */
    public boolean hasToolbar(int id) {
        View view = findViewById(id);
        foundToolbar = view instanceof Toolbar ? (Toolbar) view : null;
        return foundToolbar != null;
    }

    /**
     * Makes the toolbar found by hasToolbar the action bar, with or without the up arrow.
     */
    public boolean configureToolbar(boolean homeAsUp) {
        if (foundToolbar == null) {
            return false;
        }
        setSupportActionBar(foundToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
            actionBar.setHomeButtonEnabled(homeAsUp);
        }
        return true;
    }

    public void initToolbar() {
        initToolbar(0);
    }

    /**
     * Makes the layout's toolBar the action bar; a title resource other than 0 becomes its title.
     */
    public boolean initToolbar(int title) {
        View view = findViewById(R.id.toolBar);
        if (!(view instanceof Toolbar)) {
            return false;
        }
        setSupportActionBar((Toolbar) view);
        if (title != 0 && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        return true;
    }

    /**
     * The toolbar with an up arrow that goes back.
     */
    protected void setupToolbar() {
        initToolbar(0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        this.toolbar = toolbar;
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public CharSequence getToolbarTitle() {
        return getSupportActionBar() != null ? getSupportActionBar().getTitle() : getTitle();
    }
}
