/*
 * Robolectric tests of the main menu and the guest menu, run through the real activities with
 * helpers inherited from AppTest. tiles reads the main grid's IconOption ids in adapter order, so
 * tile lists are compared in display order. guestMenu clicks the login screen's guest link and
 * hands the resulting CategoryActivity to the browse and search tests. opened consumes the next
 * started activity's intent and names the product it carries.
 */
package br.com.fenmedor.grandchef;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;

import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.classes.util.IconOption;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MenuJobsTest extends AppTest {

    /**
     * Collects each grid item's IconOption id, so the list equality below checks both which tiles
     * show and their order.
     */
    private static List<Integer> tiles(MainActivity main) {
        GridView grid = main.findViewById(R.id.grid_view);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((IconOption) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** Job 4: the tiles follow the employee's permissions; logging out forgets the session. */
    @Test
    public void mainMenuFollowsPermissionsAndLogsOut() throws Exception {
        // The first login's permissions give two tiles and the second's give five; an extra,
        // missing or reordered tile fails the equality.
        assertEquals(List.of(4, 7), tiles(start(MainActivity.class, loginBehindDeviceCheck("maria", "4321")).get()));

        MainActivity main = start(MainActivity.class, loginBehindDeviceCheck("joao", "1234")).get();
        assertEquals(List.of(4, 5, 6, 8, 7), tiles(main));
        // A session is stored after login, so the null check after logout shows logout removed it
        // rather than it never existing.
        assertNotNull(resources().getSettings().loadSession());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertFalse(resources().getAccess().isLogin());
        assertNull(resources().getSettings().loadSession());
        // Logout leads back to the login screen; waiting for edit_user shows that its layout was
        // actually built.
        LoginActivity login = next(main, LoginActivity.class);
        await(() -> login.findViewById(R.id.edit_user) != null);
    }

    private CategoryActivity guestMenu() {
        LoginActivity login = start(LoginActivity.class, null).get();
        // The guest link exists only once the login screen has built its view, hence the wait
        // before clicking.
        await(() -> login.findViewById(R.id.tv_guest) != null);
        login.findViewById(R.id.tv_guest).performClick();
        CategoryActivity menu = next(login, CategoryActivity.class);
        // A guest reaches the menu with a Local whose ID is 0, which the browse and search tests
        // then inherit.
        assertEquals(0, ((Local) menu.getIntent().getSerializableExtra("Local")).getID());
        return menu;
    }

    /** Job 5: the guest menu shows the categories as tabs and each tab's products. */
    @Test
    public void guestBrowsesCategoriesAndTheirProducts() {
        CategoryActivity menu = guestMenu();
        TabLayout tabs = menu.findViewById(R.id.tabs);
        // Tabs fill in asynchronously; reading them before all three exist would see a partial
        // list.
        await(() -> tabs.getTabCount() == 3);
        assertEquals("Bebidas", tabs.getTabAt(0).getText().toString());
        assertEquals("Combos", tabs.getTabAt(2).getText().toString());

        Fragment first = menu.getSupportFragmentManager().getFragments().get(0);
        AbsListView list = first.getView().findViewById(R.id.listViewProdutos);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Refrigerante Lata", ((ProdutoEx) list.getAdapter().getItem(0)).getDescricao());

        // Position 1 with id 1 and a null view picks the tab's second product, which the started
        // ProductActivity must carry as its Produto extra.
        list.performItemClick(null, 1, 1);
        Intent product = shadowOf(menu).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("Suco de Laranja", ((ProdutoEx) product.getSerializableExtra("Produto")).getDescricao());
    }

    private static String opened(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call names only the next
        // product opened and earlier launches do not leak into later asserts.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return ((ProdutoEx) intent.getSerializableExtra("Produto")).getDescricao();
    }

    /** Job 6: typing suggests, the keyboard search and a voice result open the first match. */
    @Test
    public void searchSuggestsAndOpensTheFirstMatch() {
        CategoryActivity menu = guestMenu();
        com.arlib.floatingsearchview.FloatingSearchView search = menu.findViewById(R.id.floating_search_view);
        RecyclerView suggestions = search.findViewById(com.arlib.floatingsearchview.R.id.suggestions_list);
        EditText input = search.findViewById(com.arlib.floatingsearchview.R.id.search_bar_text);
        // Suggestions are requested only while the search bar is focused.
        search.setSearchFocused(true);
        input.setText("x-");
        // The partial "x-" matches two products; "pizza" below matches none and must empty the
        // list rather than keep the old suggestions.
        await(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() == 2);
        input.setText("pizza");
        await(() -> suggestions.getAdapter().getItemCount() == 0);

        input.setText("salada");
        // Enter on the keyboard submits the query and opens the first match directly, without
        // choosing a suggestion.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("X-Salada", opened(menu));

        menu.onActionMenuItemSelected(new RoboMenuItem(R.id.action_mic));
        Intent voice = shadowOf(menu).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // The recognizer's hyphenated text still has to match the product whose name has a space.
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("refrigerante-lata")));
        shadowOf(menu).receiveResult(voice, Activity.RESULT_OK, said);
        assertEquals("Refrigerante Lata", opened(menu));

        // The same voice request answered with an empty result list opens nothing and shows the
        // not-found toast instead.
        shadowOf(menu).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>()));
        assertEquals(menu.getString(R.string.none_product_found), ShadowToast.getTextOfLatestToast());
    }
}
