/*
 * Drives the table screen through a real login against the test server. The order helper posts a
 * one-item order for a table, tables opens TableActivity from the first login tile and waits for
 * all six tables, and table reads the Mesa shown for an id. The tests check states, badges, the
 * ordering toggle and search. They also check that the refresh spinner stops on a refused or
 * failed refresh. Further tests cover a table changing when a second SyncClient sends an order,
 * and bill printing followed by a reopen whose outcome depends on who is logged in.
 */
package br.com.fenmedor.grandchef;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.dao.ProdutoPedidoDAO;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.sync.SyncClient;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TableJobsTest extends AppTest {

    /**
     * Posts with the session of the last login, so a login must come first; the JSON reply carries
     * the table's new estado as a string.
     */
    private JSONObject order(int mesa) throws Exception {
        return post("/app/pedido/", "tipo", "mesa", "mesa", String.valueOf(mesa),
                "pedidos[0][produtoid]", "1", "pedidos[0][quantidade]", "1.0");
    }

    /**
     * Waiting for a count of six makes sure the adapter holds the full list before any test reads
     * positions or states from the grid.
     */
    private TableActivity tables(Intent login) {
        TableActivity tables = tile(login, 0, TableActivity.class);
        await(() -> grid(tables).getAdapter() != null && grid(tables).getAdapter().getCount() == 6);
        return tables;
    }

    private static GridView grid(TableActivity tables) {
        return tables.findViewById(R.id.gridViewMesas);
    }

    private static Mesa table(TableActivity tables, int id) {
        return place(grid(tables), id);
    }

    /** Job 7: states and badges, the ordering toggle and the search by number. */
    @Test
    public void tablesShowStatesBadgesOrderingAndSearch() throws Exception {
        // Saved straight to the local database rather than posted, so table 2 gets a badge without
        // an order on the server; with this single line of quantity 2 the badge must read "2".
        ProdutoPedidoEx line = new ProdutoPedidoEx();
        line.setTipo("Mesa");
        line.setMesaID(2);
        line.setProdutoID(1);
        line.setProdutoTipo("Produto");
        line.setPreco(new BigDecimal("5.00"));
        line.setPrecoVenda(new BigDecimal("5.00"));
        line.setQuantidade(2);
        line.setProdutoDataAtualizacao(new Date());
        line.setDataHora(new Date());
        new ProdutoPedidoDAO(new DatabaseHelper(app)).insert(line);
        Intent login = loginBehindDeviceCheck("joao", "1234");
        // Makes table 3 occupied on the server before the screen loads.
        order(3);

        TableActivity tables = tables(login);
        // The default order is not by number; after the ordering toggle the same six tables must
        // come back as 1, 2, 3, 4, 5, 8.
        assertEquals(List.of(3, 8, 1, 5, 2, 4), ids(grid(tables)));
        assertEquals(Local.ESTADO_OCUPADO, table(tables, 3).getEstado());
        assertEquals(Local.ESTADO_LIVRE, table(tables, 1).getEstado());
        assertEquals(2, table(tables, 2).getBadge());
        // Grid children follow adapter order, so the position of id 2 in ids() gives the child
        // view whose badge text is read.
        TextView badge = grid(tables).getChildAt(ids(grid(tables)).indexOf(2)).findViewById(R.id.badge);
        assertEquals("2", badge.getText().toString());
        assertEquals(Integer.valueOf(5), table(tables, 8).getJuntaID());

        org.robolectric.Shadows.shadowOf(tables).clickMenuItem(R.id.action_ordenar);
        await(() -> ids(grid(tables)).equals(List.of(1, 2, 3, 4, 5, 8)));

        android.view.MenuItem search = ((android.support.v7.widget.Toolbar) tables.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("4", true);
        Intent add = org.robolectric.Shadows.shadowOf(tables).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(4, ((Local) add.getSerializableExtra("Local")).getID());
    }

    /** Job 7: a refresh that the server refuses, or that gets no answer, stops the refresh spinner. */
    @Test
    public void failedRefreshStopsTheSpinner() throws Exception {
        TableActivity tables = tables(loginBehindDeviceCheck("joao", "1234"));
        android.support.v4.widget.SwipeRefreshLayout swipe = tables.findViewById(R.id.swipeRefreshMesas);
        // Without the session cookie the server refuses the refresh, which must show the
        // expired-session toast and stop the spinner.
        resources().clearCookies();
        tables.onRefresh();
        await(() -> "Sessão expirada, entre novamente".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(swipe.isRefreshing());
        server.stop();
        tables.onRefresh();
        // With the server stopped, the request is still pending right after onRefresh returns, so
        // the spinner is on until the connection failure arrives.
        assertTrue(swipe.isRefreshing());
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Falha na conexão"));
        assertFalse(swipe.isRefreshing());
    }

    /** Job 7: a table changes as soon as another device sends an order for it. */
    @Test
    public void tableChangesWhenAnotherDeviceSendsAnOrder() throws Exception {
        TableActivity tables = tables(loginBehindDeviceCheck("joao", "1234"));
        await(() -> app.getSyncClient().isConnected());
        assertEquals(Local.ESTADO_LIVRE, table(tables, 5).getEstado());

        // A second client to the same server plays another device; the app's own client must pick
        // up its message and mark table 5 occupied.
        SyncClient other = new SyncClient(server.getAddress(), app);
        other.open();
        await(other::isConnected);
        JSONObject reply = order(5);
        Mesa mesa = new Mesa();
        mesa.setID(5);
        // The estado comes from the server's reply, so the broadcast matches what the server
        // recorded.
        mesa.setEstado(Local.estadoFromString(reply.getString("estado")));
        other.syncOrder(reply, mesa);
        await(() -> table(tables, 5).getEstado() == Local.ESTADO_OCUPADO);
        // Closed so the extra connection does not outlive the test.
        other.close();
    }

    /**
     * Job 14: printing the bill puts the table in closing; adding to it then asks to reopen it,
     * which LiberarMesa does at once and others ask of the cashier.
     */
    @Test
    public void printedBillClosesTheTableAndReopeningFollowsThePermission() throws Exception {
        Intent login = loginBehindDeviceCheck("joao", "1234");
        order(3);
        TableActivity tables = tables(login);
        await(() -> app.getSyncClient().isConnected());
        tap(grid(tables), 3);
        // Option 2 prints the bill, and the first request the server records must carry action
        // "conta".
        option(tables, 2);
        await(() -> table(tables, 3).getEstado() == Local.ESTADO_FECHAMENTO);
        assertEquals("conta", server.requests.get(0).getString("action"));

        tap(grid(tables), 3);
        option(tables, 0);
        android.support.v4.app.DialogFragment closing = (android.support.v4.app.DialogFragment)
                tables.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Mesa 3 em fechamento", ((TextView) closing.getView().findViewById(R.id.dialog_tv_titulo)).getText().toString());
        closing.getView().findViewById(R.id.dialog_bt_ok).performClick();
        // getNextStartedActivity consumes the activity, so the null check below sees only what
        // Maria's attempt started.
        Intent reopened = org.robolectric.Shadows.shadowOf(tables).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), reopened.getComponent().getClassName());

        loginBehindDeviceCheck("maria", "4321");
        tap(grid(tables), 3);
        option(tables, 0);
        closing = (android.support.v4.app.DialogFragment) tables.getSupportFragmentManager().findFragmentByTag("dialog");
        closing.getView().findViewById(R.id.dialog_bt_ok).performClick();
        assertEquals("Aguarde a autorização do caixa", ShadowToast.getTextOfLatestToast());
        // The request indexes are fixed, so the reopen request must be the second one recorded
        // after the bill request.
        await(() -> server.requests.size() == 2);
        assertEquals("reopenOrder", server.requests.get(1).getString("cmd"));
        assertEquals("Maria", server.requests.get(1).getString("usuario"));
        assertTrue(org.robolectric.Shadows.shadowOf(tables).getNextStartedActivity() == null);
    }
}
