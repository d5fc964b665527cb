/*
 * Drives the card screen end to end against the PosServer loaded from the default data file. Each
 * test logs in with loginBehindDeviceCheck, opens the card grid through cards(), and then works
 * the grid, the options dialog, EditLocalActivity and ClientRegisterActivity by clicks. Server
 * state that a test needs beforehand is set with post(). Results are read back from views, toasts
 * and the Comanda items held by the grid adapter, after await or settle has pumped the main looper
 * so that replies from background requests have reached the screen.
 */
package br.com.fenmedor.grandchef;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardJobsTest extends AppTest {

    /**
     * Opens tile position 1 of the main screen, then waits until the adapter holds all three cards
     * and the sync client is connected, so that every test starts from a full grid.
     */
    private CardActivity cards(Intent login) {
        CardActivity cards = tile(login, 1, CardActivity.class);
        await(() -> grid(cards).getAdapter() != null && grid(cards).getAdapter().getCount() == 3);
        await(() -> app.getSyncClient().isConnected());
        return cards;
    }

    private static GridView grid(CardActivity cards) {
        return cards.findViewById(R.id.gridViewComandas);
    }

    /**
     * Looks the card up by id rather than by position, so it still finds the card after the
     * ordering toggle has reversed the grid.
     */
    private static Comanda card(CardActivity cards, int id) {
        return place(grid(cards), id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Job 8: a free card opens with the client found by phone and a table; the card then shows
     * them, and the ordering toggle lists by number. A phone that no client has is refused and
     * can be corrected.
     */
    @Test
    public void freeCardOpensWithAClientFoundByPhone() throws Exception {
        Intent login = loginBehindDeviceCheck("joao", "1234");
        // Occupies card 3 on the server before the screen loads, so the first list already shows
        // it as occupied.
        post("/app/pedido/", "tipo", "comanda", "comanda", "3", "mesa", "0", "cliente", "", "descricao", "");
        CardActivity cards = cards(login);
        // The grid starts in descending id order; the ordering menu item turns it to ascending,
        // which the await below waits for.
        assertEquals(List.of(3, 2, 1), ids(grid(cards)));
        assertEquals(Local.ESTADO_OCUPADO, card(cards, 3).getEstado());
        shadowOf(cards).clickMenuItem(R.id.action_ordenar);
        await(() -> ids(grid(cards)).equals(List.of(1, 2, 3)));

        tap(grid(cards), 2);
        EditLocalActivity edit = next(cards, EditLocalActivity.class);
        Spinner spinner = edit.findViewById(R.id.spinner_table);
        // The table spinner is filled by a background request, so its seven entries are awaited
        // before the form is used.
        await(() -> spinner.getAdapter().getCount() == 7);
        EditText phone = edit.findViewById(R.id.et_client_phone);
        phone.setText("1199998888");
        edit.findViewById(R.id.btn_open_card).performClick();
        await(() -> "Cliente não encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, both the open and the search buttons are enabled again, so the phone
        // can be corrected and searched anew.
        assertTrue(edit.findViewById(R.id.btn_open_card).isEnabled() && edit.findViewById(R.id.ib_search).isEnabled());

        phone.setText("1123456789");
        // The ten digits fill the phone mask "(##) ####-#####" up to its fourth-to-last digit
        // slot; Mask.format stops there, so the last slot and anything after it are left out.
        assertEquals("(11) 2345-6789", phone.getText().toString());
        edit.findViewById(R.id.ib_search).performClick();
        await(() -> text(edit, R.id.tv_client).equals("Ana Souza"));
        // Selecting position 3 must leave the card holding table id 3, as checked below.
        spinner.setSelection(3);
        ((EditText) edit.findViewById(R.id.et_observation)).setText("Aniversário");
        edit.findViewById(R.id.btn_open_card).performClick();
        await(edit::isFinishing);
        // Opening a card finishes the form and starts CategoryActivity.
        Intent add = shadowOf(edit).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), add.getComponent().getClassName());

        await(() -> "Ana Souza".equals(card(cards, 2).getCliente()));
        assertEquals(Local.ESTADO_OCUPADO, card(cards, 2).getEstado());
        assertEquals(Integer.valueOf(3), card(cards, 2).getMesaId());
        assertEquals("Aniversário", card(cards, 2).getDescricao());
    }

    /**
     * Job 8: a client who is not found is registered, with the form's checks, under an id of
     * its own, and fills the card.
     */
    @Test
    public void unknownClientIsRegistered() throws Exception {
        CardActivity cards = cards(loginBehindDeviceCheck("joao", "1234"));
        tap(grid(cards), 1);
        EditLocalActivity edit = next(cards, EditLocalActivity.class);
        ((EditText) edit.findViewById(R.id.et_client_phone)).setText("11987654321");
        edit.findViewById(R.id.ib_search).performClick();
        // An unknown phone makes the search start ClientRegisterActivity, so the test waits for
        // that start before checking the toast.
        await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(edit.getString(R.string.client_not_registered), ShadowToast.getTextOfLatestToast());
        Intent registerIntent = shadowOf(edit).getNextStartedActivity();
        ClientRegisterActivity register = org.robolectric.Robolectric.buildActivity(ClientRegisterActivity.class, registerIntent).setup().get();
        // The eleven digits fill all of the mask's slots, and the register form receives the phone
        // already formatted.
        assertEquals("(11) 9876-54321", text(register, R.id.et_client_phone1));

        // The form checks gender first, then the name, then the first phone; each failed click
        // shows its own toast. A four-digit phone is rejected as invalid.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.selecione_genero), ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.rb_gender_man).performClick();
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.nome_incompleto), ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.et_client_name)).setText("Carlos Lima Neto");
        ((EditText) register.findViewById(R.id.et_client_phone1)).setText("1234");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.telefone1_invalido), ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.et_client_phone1)).setText("11987654321");
        register.findViewById(R.id.btn_register).performClick();
        // A second tap while the first registration is running; once the screen has finished, no
        // dialog may be left showing.
        register.findViewById(R.id.btn_register).performClick();
        await(register::isFinishing);
        settle();
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Intent result = shadowOf(register).getResultIntent();
        assertEquals("Carlos Lima Neto", result.getStringExtra("FullName"));
        // Robolectric does not pass results between activities that were built separately, so the
        // register result is delivered to the edit form by hand.
        shadowOf(edit).receiveResult(registerIntent, Activity.RESULT_OK, result);
        assertEquals("Carlos Lima Neto", text(edit, R.id.tv_client));
        assertEquals("(11) 9876-54321", text(edit, R.id.et_client_phone));
        edit.findViewById(R.id.btn_open_card).performClick();
        await(edit::isFinishing);
        await(() -> "Carlos Lima Neto".equals(card(cards, 1).getCliente()));
    }

    /** Job 8: a card list that gets no answer stops the refresh spinner. */
    @Test
    public void unansweredRefreshStopsTheSpinner() throws Exception {
        CardActivity cards = cards(loginBehindDeviceCheck("joao", "1234"));
        // With the server stopped, a refresh started directly gets a connection failure, which
        // must end the spinner as well as show the toast.
        server.stop();
        cards.onRefresh();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Falha na conexão"));
        assertFalse(((android.support.v4.widget.SwipeRefreshLayout) cards.findViewById(R.id.swipeRefreshComandas)).isRefreshing());
    }

    /** Editing a card selects the table whose id the card holds, whatever its place in the list. */
    @Test
    public void editedCardSelectsItsTableById() throws Exception {
        Intent login = loginBehindDeviceCheck("joao", "1234");
        // Occupies card 1 on the server at table 8, so editing it must select the spinner entry
        // whose id is 8.
        post("/app/pedido/", "tipo", "comanda", "comanda", "1", "mesa", "8", "cliente", "", "descricao", "");
        CardActivity cards = cards(login);
        tap(grid(cards), 1);
        // Option tile 3 of the card's dialog opens the edit form in edit mode, which the button's
        // save-changes text confirms.
        option(cards, 3);
        EditLocalActivity edit = next(cards, EditLocalActivity.class);
        assertEquals(edit.getString(R.string.save_changes), text(edit, R.id.btn_open_card));
        Spinner spinner = edit.findViewById(R.id.spinner_table);
        await(() -> spinner.getAdapter().getCount() == 7);
        assertEquals(8, ((Mesa) spinner.getSelectedItem()).getID());
        // No toast means loading the tables and selecting the card's table raised no error.
        assertTrue(ShadowToast.getTextOfLatestToast() == null);
    }
}
