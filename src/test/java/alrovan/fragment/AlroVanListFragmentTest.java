package alrovan.fragment;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import com.telravio.android.rest.data.SecuredItemsInfo;
import com.telravio.android.rest.data.pojo.alrovan.AddSecureItemRequest;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import alrovan.viewmodel.AlroVanListViewModel;
import app.adapter.BaseListAdapter;
import app.alrovan.AlroVanCreateEditUseCase;
import app.authentication.AuthenticationFragmentTest;
import mgmt.ManagementServer;
import start.Enrolled;

/** The vault list (drawer code 2) lists the items kept on the server, searches them by name and deletes one. */
@RunWith(RobolectricTestRunner.class)
public class AlroVanListFragmentTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        AlroVanCreateEditUseCase create = new AlroVanCreateEditUseCase();
        create.addSecureItem(new AddSecureItemRequest("Bank login", "Password"));
        create.addSecureItem(new AddSecureItemRequest("Door codes", "SecureNote"));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The items that the list's sections show. */
    private static List<String> names(AlroVanListViewModel model) {
        List<String> names = new ArrayList<>();
        for (BaseListAdapter.ListItem<?> row : model.getSectionsLiveData().getValue()) {
            if (row.value instanceof SecuredItemsInfo && ((SecuredItemsInfo) row.value).getItemKey() != null) {
                names.add(((SecuredItemsInfo) row.value).getDisplayName());
            }
        }
        return names;
    }

    @Test
    public void itemsAreListedSearchedAndDeleted() throws Exception {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(2);
        AuthenticationFragmentTest.await(() -> main.getSupportFragmentManager().findFragmentByTag("2") != null
                && main.getSupportFragmentManager().findFragmentByTag("2").isResumed());
        AlroVanListFragment fragment = (AlroVanListFragment) main.getSupportFragmentManager().findFragmentByTag("2");
        AlroVanListViewModel model = new ViewModelProvider(fragment).get(AlroVanListViewModel.class);
        AuthenticationFragmentTest.await(() -> names(model).size() == 2);

        ((SearchView) fragment.requireView().findViewById(R.id.vault_search)).setQuery("door", true);
        AuthenticationFragmentTest.await(() -> names(model).equals(List.of("Door codes")));

        ((SearchView) fragment.requireView().findViewById(R.id.vault_search)).setQuery("", true);
        AuthenticationFragmentTest.await(() -> names(model).size() == 2);
        SecuredItemsInfo bank = model.getItemsLiveData().getValue().stream()
                .filter(i -> "Bank login".equals(i.getDisplayName())).findFirst().get();
        fragment.onItemDelete(bank);
        AuthenticationFragmentTest.await(() -> names(model).equals(List.of("Door codes")));
        assertEquals(bank.getItemKey(), new JSONObject(server.received("/uprest/DeleteSecuredItem").get(0)).getString("sItemKey"));
    }
}
