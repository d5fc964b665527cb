/*
 * Robolectric tests of the order path for one table: adding a product or a package to the local
 * cart, managing the cart, sending it, and reading a table's orders back from the stub server.
 * produto fetches a product through the server's search, and intent wraps it with the shared mesa
 * for ProductActivity or PackageActivity. cart reads the table's lines back from the app's
 * database, so each test checks both the screen and what was stored. addBurger and addCombo fill
 * the cart that the cart and send tests then work on, and every test logs in first.
 */
package br.com.fenmedor.grandchef;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.ex.ComposicaoEx;
import br.com.fenmedor.grandchef.classes.ex.PacoteEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoEx;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.dao.ex.FormacaoDAOEx;
import br.com.fenmedor.grandchef.dao.ex.ProdutoPedidoDAOEx;
import br.com.fenmedor.grandchef.db.DatabaseHelper;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderJobsTest extends AppTest {
    /**
     * One table shared by all helpers; JUnit makes a new test instance for each test, so the
     * estado set in ordersOfATableComeFromTheServer does not reach the other tests.
     */
    private final Mesa mesa = new Mesa();

    {
        mesa.setID(4);
        mesa.setNome("Mesa 4");
    }

    private ProdutoEx produto(String busca) throws Exception {
        // Asks the stub server's product search for the first match and wraps the first JSON
        // product, so an empty result throws here.
        JSONObject reply = post("/app/produto/procurar", "busca", busca, "primeiro", "1");
        return new ProdutoEx(reply.getJSONArray("produtos").getJSONObject(0));
    }

    private Intent intent(Class<?> type, ProdutoEx produto) {
        return new Intent(app, type).putExtra("Local", mesa).putExtra("Produto", produto);
    }

    private List<ProdutoPedidoEx> cart() {
        // Reads the lines stored locally for table 4 in the order the DAO returns them; the tests
        // below index into that order.
        return new ProdutoPedidoDAOEx(new DatabaseHelper(app)).getAll("Mesa", 4, 4);
    }

    /** Adds an X-Burguer with bacon, without onion, two of them, well done, as ProductActivity does. */
    private ProductActivity addBurger() throws Exception {
        ProductActivity product = start(ProductActivity.class, intent(ProductActivity.class, produto("x-burguer"))).get();
        AbsListView extras = product.findViewById(R.id.gv_adictional);
        // The composition list loads asynchronously; both entries must be present before position
        // 1 is read as bacon.
        await(() -> extras.getAdapter() != null && extras.getAdapter().getCount() == 2);
        assertEquals("Bacon em fatias", ((ComposicaoEx) extras.getAdapter().getItem(1)).getProdutoDescricao());
        // Tapping bacon adds it and tapping position 0 removes the other listed component;
        // together they give the details checked later and raise the unit price to R$ 20,50.
        extras.performItemClick(null, 1, 1);
        extras.performItemClick(null, 0, 0);
        assertEquals("R$ 20,50", ((TextView) product.findViewById(R.id.tv_preco)).getText().toString());
        product.findViewById(R.id.ib_plus).performClick();
        assertEquals("2", ((EditText) product.findViewById(R.id.et_quantity)).getText().toString());
        // The total is the unit price times the quantity: 20,50 × 2 = 41,00.
        assertEquals("R$ 41,00", ((TextView) product.findViewById(R.id.tv_total)).getText().toString());
        ((EditText) product.findViewById(R.id.et_observacao)).setText("bem passado");
        product.findViewById(R.id.bt_adicionar).performClick();
        // Adding saves the line and finishes the screen; waiting for that makes the cart readable
        // right after.
        await(product::isFinishing);
        return product;
    }

    /** Assembles the combo: the sandwich group's minimum, a drink through the quantity dialog, and a juice. */
    private PackageActivity addCombo() throws Exception {
        PackageActivity pkg = start(PackageActivity.class, intent(PackageActivity.class, produto("combo"))).get();
        ListView options = pkg.findViewById(R.id.lv_pacotes);
        await(() -> options.getAdapter() != null && options.getAdapter().getCount() == 2);
        assertEquals("Escolha o lanche", ((TextView) pkg.findViewById(R.id.tv_grupo)).getText().toString());
        pkg.findViewById(R.id.bt_continuar).performClick();
        // Continuing below a group's minimum shows a toast and stays on the same group.
        assertEquals("Escolha ao menos 1 em Escolha o lanche", ShadowToast.getTextOfLatestToast());
        assertEquals("Escolha o lanche", ((TextView) pkg.findViewById(R.id.tv_grupo)).getText().toString());

        options.performItemClick(null, 1, 1);
        pkg.findViewById(R.id.bt_continuar).performClick();
        assertEquals("Escolha as bebidas", ((TextView) pkg.findViewById(R.id.tv_grupo)).getText().toString());
        // Tapping a drink opens the quantity dialog; settle lets the fragment transaction run so
        // the dialog can be found by its "quantity" tag.
        options.performItemClick(null, 0, 0);
        settle();
        DialogFragment quantity = (DialogFragment) pkg.getSupportFragmentManager().findFragmentByTag("quantity");
        quantity.getView().findViewById(R.id.bt_add).performClick();
        // One add disables the add button, so the dialog's limit is reached; one minus steps back,
        // and the drink ends at 1.
        assertFalse(quantity.getView().findViewById(R.id.bt_add).isEnabled());
        quantity.getView().findViewById(R.id.bt_minus).performClick();
        quantity.getView().findViewById(R.id.dialog_bt_ok).performClick();
        options.performItemClick(null, 1, 1);
        assertEquals(1, ((PacoteEx) options.getAdapter().getItem(0)).getQuantidade());
        assertEquals(1, ((PacoteEx) options.getAdapter().getItem(1)).getQuantidade());
        pkg.findViewById(R.id.bt_continuar).performClick();

        // The package is finished in a ProductActivity started for result; it is built by hand
        // because Robolectric only records the launch.
        Intent montagem = shadowOf(pkg).getNextStartedActivityForResult().intent;
        ProductActivity product = Robolectric.buildActivity(ProductActivity.class, montagem).setup().get();
        // R$ 28,00 is this assembly's price, the amount the cart test's total adds to the burgers.
        assertEquals("R$ 28,00", ((TextView) product.findViewById(R.id.tv_preco)).getText().toString());
        product.findViewById(R.id.bt_adicionar).performClick();
        await(product::isFinishing);
        // Passing ProductActivity's result back to the package screen is what stores the package
        // and closes that screen.
        shadowOf(pkg).receiveResult(montagem, shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        assertTrue(pkg.isFinishing());
        return pkg;
    }

    /** Job 9: a product with its composition changes, quantity and note goes to the table's cart. */
    @Test
    public void productGoesToTheCartWithItsChanges() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(addBurger()).getResultCode());
        ProdutoPedidoEx line = cart().get(0);
        // The details join each composition change with the typed note, and the two changes also
        // become two formation rows.
        assertEquals("Com Bacon, Sem Cebola, bem passado", line.getDetalhes());
        assertEquals(2.0, line.getQuantidade(), 0);
        assertEquals(2, new FormacaoDAOEx(new DatabaseHelper(app)).getAll(line.getID()).size());

        CategoryActivity menu = start(CategoryActivity.class, new Intent(app, CategoryActivity.class).putExtra("Local", mesa)).get();
        // The cart badge reads 2 for this single line holding two burgers.
        assertEquals("2", ((TextView) menu.findViewById(R.id.cart_count)).getText().toString());
    }

    /** Job 10: the assembled package lands in the cart as a header with its child lines and formations. */
    @Test
    public void packageGoesToTheCartAsHeaderAndChildren() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        addCombo();
        List<ProdutoPedidoEx> lines = cart();
        // A package is stored as one header line plus three child lines, with the header first.
        assertEquals(4, lines.size());
        assertEquals("Pacote", lines.get(0).getProdutoTipo());
        assertEquals("Combo Lanche", lines.get(0).getDescricao());
        // Each child points at the header through its ProdutoPedidoID, the link that lets deleting
        // the header take the children with it.
        assertEquals(lines.get(0).getID(), (int) lines.get(1).getProdutoPedidoID());
        assertEquals("X-Salada", lines.get(1).getProdutoDescricao());
        assertEquals(18.0, lines.get(1).getPreco().doubleValue(), 0.001);
        assertEquals(lines.get(0).getID(), (int) lines.get(3).getProdutoPedidoID());
        FormacaoDAOEx formacoes = new FormacaoDAOEx(new DatabaseHelper(app));
        assertEquals(1, formacoes.getAll(lines.get(1).getID()).size());
        // The sandwich's formation records the package option it was chosen from, pacote 2.
        assertEquals(Integer.valueOf(2), formacoes.getAll(lines.get(1).getID()).get(0).getPacoteID());
    }

    private OrderActivity cartScreen() {
        // Online false opens the local cart rather than the server's orders for the table.
        return start(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("Local", mesa).putExtra("Online", false)).get();
    }

    private static void confirm() {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the latest alert's positive button and settles the main looper, so the action it
        // triggers has run before the asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Job 11: the cart lists its lines and total; a package leaves with its children; clearing empties it. */
    @Test
    public void cartDeletesAPackageWithItsChildrenAndClears() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        addCombo();
        addBurger();
        OrderActivity order = cartScreen();
        ListView list = order.findViewById(R.id.listViewProdutos);
        // Five rows: the package header, its three children and the burger line; 28,00 + 41,00 =
        // 69,00.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("R$ 69,00", ((TextView) order.findViewById(R.id.tv_total)).getText().toString());

        shadowOf(list).populateItems();
        // populateItems lays the rows out so that getChildAt can reach a row's delete icon.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        confirm();
        // Deleting the header removes its children too, leaving only the burger line and its
        // 41,00.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("R$ 41,00", ((TextView) order.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(1, cart().size());

        shadowOf(order).clickMenuItem(R.id.action_limpar);
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(cart().isEmpty());
    }

    /**
     * Job 12: the order is stored, the table turns busy, the print is confirmed and the screen
     * closes; a restaurant that prints queue tickets gets one for the new order.
     */
    @Test
    public void sentOrderIsStoredConfirmedAndClosesTheScreen() throws Exception {
        // The stub server is restarted on a copy of its data with imprimirsenha turned on, so this
        // restaurant prints queue tickets.
        server.stop();
        File data = File.createTempFile("dados", ".json");
        data.deleteOnExit();
        String dados = new String(Files.readAllBytes(Paths.get("stubs/server/dados.json")), StandardCharsets.UTF_8);
        Files.write(data.toPath(), new JSONObject(dados).put("imprimirsenha", true).toString().getBytes(StandardCharsets.UTF_8));
        serve(data);
        loginBehindDeviceCheck("joao", "1234");
        addBurger();
        OrderActivity order = cartScreen();
        order.findViewById(R.id.fbtn_send).performClick();
        // Without a sync connection the send is refused with a toast and nothing reaches the
        // server.
        assertEquals(order.getString(R.string.sincronizador_desconectado), ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());

        app.reconnect();
        await(() -> app.getSyncClient().isConnected());
        order.findViewById(R.id.fbtn_send).performClick();
        await(order::isFinishing);
        assertTrue(cart().isEmpty());
        JSONObject stored = server.orders.get(0).getJSONArray("itens").getJSONObject(0);
        // The stored price is the unit price 20.50, not the line total.
        assertEquals("20.50", stored.getString("preco"));
        assertEquals("Com Bacon, Sem Cebola, bem passado", stored.getString("detalhes"));
        int pedido = server.orders.get(0).getInt("id");
        // The queue ticket request comes after the order is stored, so it is awaited by matching
        // the new order's id.
        await(() -> server.requests.stream().anyMatch(m -> "senha".equals(m.optString("action")) && m.optInt("pedido") == pedido));
        JSONArray mesas = post("/app/mesa/listar", "ordenar", "mesa").getJSONArray("mesas");
        // The fourth entry of the table list ordered by mesa must now be busy.
        assertEquals("ocupado", mesas.getJSONObject(3).getString("estado"));
    }

    /**
     * A send waiting for its print confirmation survives the screen's recreation; the confirmation,
     * arriving on the socket's thread, is handled on the UI thread and closes the screen.
     */
    @Test
    public void pendingConfirmationSurvivesRecreationAndIsHandledOnTheUiThread() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        addBurger();
        // Replaces the stub sync server with a socket that never answers, so the send stays
        // waiting for its print confirmation.
        server.stopSync();
        try (ServerSocket silent = new ServerSocket()) {
            // Address reuse lets the port be bound again right after the stopped server released
            // it; accept returns only once the reconnecting app has connected here.
            silent.setReuseAddress(true);
            silent.bind(new java.net.InetSocketAddress("127.0.0.1", 6219));
            app.reconnect();
            Socket device = silent.accept();
            await(() -> app.getSyncClient().isConnected());
            ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class,
                    new Intent(app, OrderActivity.class).putExtra("Local", mesa).putExtra("Online", false)).setup();
            controller.get().findViewById(R.id.fbtn_send).performClick();
            DataInputStream in = new DataInputStream(device.getInputStream());
            int service = 0;
            // Frames arrive as a 4-byte length followed by a UTF-8 body; the main looper is idled
            // on each round so queued UI work that sends them can run, and reading stops at the
            // first frame mentioning "servicos", whose packetid the confirmation must carry.
            while (service == 0) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String body = new String(frame, "UTF-8");
                if (body.contains("servicos")) {
                    service = new JSONObject(body).getInt("packetid");
                }
            }

            controller.recreate();
            OrderActivity order = controller.get();
            // After recreation the new screen still knows the send is pending and shows the retry
            // row.
            assertEquals(android.view.View.VISIBLE, order.findViewById(R.id.llTryAgain).getVisibility());
            final int packet = service;
            // The confirmation is delivered from another thread, as the socket would deliver it.
            Thread socket = new Thread(() -> order.onConfirmCommand(packet, 0));
            socket.start();
            socket.join();
            // The screen is not finished right after the call, which shows the work was posted to
            // the UI thread; settle runs it and the screen then closes.
            assertFalse(order.isFinishing());
            settle();
            assertTrue(order.isFinishing());
            device.close();
        }
    }

    /** Job 13: a table's orders as the server holds them, with the total. */
    @Test
    public void ordersOfATableComeFromTheServer() throws Exception {
        loginBehindDeviceCheck("joao", "1234");
        // Puts an order straight on the server: half of product 2 and three of product 1.
        post("/app/pedido/", "tipo", "mesa", "mesa", "4", "pedidos[0][produtoid]", "2", "pedidos[0][quantidade]", "0.5",
                "pedidos[1][produtoid]", "1", "pedidos[1][quantidade]", "3.0");
        mesa.setEstado(Local.ESTADO_OCUPADO);
        OrderActivity order = start(OrderActivity.class, new Intent(app, OrderActivity.class).putExtra("Local", mesa).putExtra("Online", true)).get();
        ListView list = order.findViewById(R.id.listViewProdutos);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // R$ 19,00 is the server's total for those two lines; an order already sent offers no send
        // button.
        assertEquals("R$ 19,00", ((TextView) order.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(android.view.View.GONE, order.findViewById(R.id.fbtn_send).getVisibility());
    }
}
