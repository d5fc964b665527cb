/*
 * Shows the products ordered for one table or card (the `Local` from the intent) and, for an
 * offline order, sends them to the server. The rows come from the server when `online` is true and
 * from the local database otherwise; the user can delete one item or clear them all. A send builds
 * form fields on a background thread and posts them. On success the local rows are deleted, the
 * server reply is passed to the sync client, and the screen waits up to ten seconds for print
 * confirmations before finishing or logging out. HTTP results come back through the request
 * callbacks, routed by request tag, and confirmations come through the sync listener. The pending
 * reply and the confirmation list are kept in saved state, so a recreated screen shows the retry
 * view instead of listing again.
 */
package br.com.fenmedor.grandchef;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.ProdutoPedidoAdapter;
import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Formacao;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.ex.ProdutoPedidoEx;
import br.com.fenmedor.grandchef.dao.ex.FormacaoDAOEx;
import br.com.fenmedor.grandchef.dao.ex.ProdutoPedidoDAOEx;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.exception.SyncClientDisconnectedException;
import br.com.fenmedor.grandchef.fragments.DialogFechamento;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.sync.SyncListener;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.OnItemDeleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as a sync listener at the end of onCreate and unregistered in onDestroy; of the sync
 * callbacks, only print confirmations are acted on.
 */
public class OrderActivity extends AppCompatActivity implements
        OnItemDeleteListener,
        RequestListener,
        View.OnClickListener,
        SyncListener {
    private ProdutoPedidoDAOEx produtoPedidoDAOEx;
    /**
     * Rows currently shown; replaced by each listing, shrunk by deletes, and read by the send
     * thread to build the request.
     */
    private List<ProdutoPedidoEx> produtoPedidos;
    private FormacaoDAOEx formacaoDAOEx;
    private ProgressBar pbHeaderProgress;
    /**
     * Non-null while a send is in flight; while set, the send button and the clear menu item stay
     * hidden, and both send handlers reset it to null.
     */
    private AsyncRequest sendRequest;
    /**
     * Non-null while a listing request is in flight; both list handlers reset it to null.
     */
    private AsyncRequest listRequest;
    /**
     * At most one pending confirmation timeout; cancelled when a new one starts, when all
     * confirmations arrive, or when the screen is destroyed.
     */
    private CountDownTimer retryTimer;
    /**
     * Running total on screen; deletes subtract from it instead of recomputing it from the rows.
     */
    private double total;
    /**
     * Read from the "Online" extra, false when absent; true means rows are listed from the server
     * and no send is offered.
     */
    private boolean online;
    private Local local;
    private LinearLayout linearTryAgain;
    private LinearLayout linearActionProgress;
    private FloatingActionButton actionButtonSend;
    /**
     * Server reply of an accepted send, kept until the sync client has confirmed it; non-null at
     * creation means a retry is pending.
     */
    private JSONObject syncObj;
    /**
     * Entries returned by the sync client; entries containing "service=" are confirmations still
     * awaited.
     */
    private ArrayList<String> confirmList;

    /**
     * Bundle keys for the two sync fields above.
     */
    private static final String SYNC_OBJ = "sync.obj";
    private static final String SYNC_LIST = "sync.list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        // On recreation the resource manager is restored from saved state; on first start it is
        // restored from the intent extras.
        if (savedInstanceState != null) {
            getResourceManager().onCreate(savedInstanceState);
        } else {
            getResourceManager().onCreate(getIntent().getExtras());
        }

        // The "Local" extra is required: setTitle and updateSendBtn call methods on it.
        local = (Local) getIntent().getSerializableExtra("Local");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        actionButtonSend = findViewById(R.id.fbtn_send);
        actionButtonSend.setOnClickListener(this);

        produtoPedidos = new ArrayList<>();
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        int color = getResources().getColor(R.color.card_gray);
        listViewProdutos.setBackgroundColor(color);
        listViewProdutos.setCacheColorHint(color);

        // Lets the list pass nested scroll events to a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(listViewProdutos, true);

        linearActionProgress = findViewById(R.id.llActionProgress);
        linearTryAgain = findViewById(R.id.llTryAgain);
        linearTryAgain.setOnClickListener(this);

        pbHeaderProgress = findViewById(R.id.pbHeaderProgress);
        Button btnTryAgain = findViewById(R.id.btnTryAgain);
        btnTryAgain.setOnClickListener(this);

        // Both DAOs share one database helper.
        DatabaseHelper helper = new DatabaseHelper(this);
        produtoPedidoDAOEx = new ProdutoPedidoDAOEx(helper);
        formacaoDAOEx = new FormacaoDAOEx(helper);

        // The pending sync object and confirmation list are read back from the saved state that
        // onSaveInstanceState writes. A malformed JSON string is logged and ignored, and the
        // activity then lists orders normally.
        String obj = savedInstanceState == null ? null : savedInstanceState.getString(SYNC_OBJ);
        if (obj != null) {
            try {
                syncObj = new JSONObject(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Null on first start; set only by syncOrder or by restoring it here.
        confirmList = savedInstanceState == null ? null : savedInstanceState.getStringArrayList(SYNC_LIST);

        setTitle(local.getNome());

        online = getIntent().getBooleanExtra("Online", false);

        // Must run after local and online are set, since it reads both.
        updateSendBtn();

        // The local rows are deleted once a send is accepted, so listing them again would show
        // nothing; the retry view is shown instead so the sync can be redone.
        if (syncObj != null) {
            retrySync();
        } else {
            listaPedidos();
        }

        getSyncClient().addSyncListener(this);
    }

    @Override
    protected void onDestroy() {
        getSyncClient().removeSyncListener(this);
        // A pending confirmation wait ends with the screen; a recreated one shows the retry.
        if (retryTimer != null) {
            retryTimer.cancel();
        }

        super.onDestroy();
    }

    private void updateSendBtn() {
        // Example: offline, no send running and place ID 7 shows the button; online, ID 0 or a
        // send in flight hides it.
        if (sendRequest == null && !online && local.getID() != 0) {
            actionButtonSend.setVisibility(View.VISIBLE);
        } else {
            actionButtonSend.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        CustomApplication app = (CustomApplication) getApplication();
        // The application detaches this activity here and reattaches it in onRestoreInstanceState.
        app.detach(this);

        // Only non-null values are written; onCreate reads a missing key back as null.
        if (syncObj != null) outState.putString(SYNC_OBJ, syncObj.toString());
        if (confirmList != null) outState.putStringArrayList(SYNC_LIST, confirmList);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        CustomApplication app = (CustomApplication) getApplication();
        app.attach(this);
    }

    private ResourceManager getResourceManager() {
        return ((CustomApplication) getApplication()).getResourceManager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.order, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called again after each invalidateOptionsMenu, so the item follows sendRequest as it
        // changes.
        MenuItem actionClear = menu.findItem(R.id.action_limpar);
        // Online lists come from the server, so clearing the local order rows is offered only
        // offline, and not while a send reads them.
        actionClear.setVisible(!online && sendRequest == null);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add:
                // ID 0 means no table or card was chosen, so the menu action closes the screen
                // instead of adding products. The closing state opens the closing dialog instead of
                // the product catalogue.
                if (local.getID() != 0) {
                    if (local.getEstado() == Local.ESTADO_FECHAMENTO)
                        showDialogFechamento();
                    else
                        adicionarProduto();
                } else {
                    finish();
                }
                break;
            case R.id.action_limpar:
                // Asks for confirmation before deleting every row of this place.
                excluirTodos();
                break;
            // Up navigation behaves like Back; returning true consumes the event.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void excluirTodos() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.cancelamento_produto);
        // The message names the place as a card when local is a Comanda, otherwise as a table.
        int message = (local instanceof Comanda) ? R.string.comanda_deseja_cancelar_todos_produto : R.string.mesa_deseja_cancelar_todos_produto;
        dialog.setMessage(getResources().getString(message, local.getNome()));

        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTodosProdutoPedido();
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    /**
     * Opens the catalogue for the same place and finishes this screen, so it does not stay on the
     * back stack.
     */
    private void adicionarProduto() {
        Intent it = new Intent(getApplicationContext(), CategoryActivity.class);
        it.putExtra("Local", local);
        startActivity(it);
        finish();
    }

    private void sendOrder() {
        // An empty order shows a toast and sends nothing.
        if (produtoPedidos.size() == 0) {
            Toast.makeText(getBaseContext(), R.string.nenhum_pedido, Toast.LENGTH_LONG).show();
            return;
        }

        showProgressBar();

        Log.d("GrandChef", "Enviando produtos do local " + local.getID() + " para o servidor");

        // The tag "/app/pedido/" routes every callback of this request to the send handlers,
        // because any tag other than the listing one counts as a send.
        sendRequest = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), "/app/pedido/");
        // With sendRequest now set, this hides the clear item and the send button until a send
        // handler runs.
        invalidateOptionsMenu();
        updateSendBtn();

        // Captured here because `this` inside the Runnable would be the Runnable, not the
        // activity.
        RequestListener listener = this;
        // An accepted order must be passed on to the sync client, so no send starts while it is
        // disconnected; the error path resets sendRequest and shows the button again.
        if (getSyncClient().isConnected()) {
            // Runs off the UI thread because formations are read from the database for each row.
            new Thread(new Runnable() {
                public void run() {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();

                    nameValuePairs.add(new BasicNameValuePair("tipo", local.getTipo()));
                    if (local instanceof Comanda) {
                        nameValuePairs.add(new BasicNameValuePair("comanda", Integer.toString(local.getID())));
                    } else {
                        nameValuePairs.add(new BasicNameValuePair("mesa", Integer.toString(local.getID())));
                    }

                    // The row index goes into each field name; for example, row 0 with product 5
                    // and quantity 2 gives "pedidos[0][produtoid]"="5" and
                    // "pedidos[0][quantidade]"="2.0".
                    for (int i = 0; i < produtoPedidos.size(); i++) {
                        ProdutoPedidoEx produtoPedido = produtoPedidos.get(i);

                        nameValuePairs.add(new BasicNameValuePair(
                                "pedidos[" + i + "][produtoid]", Integer.toString(produtoPedido.getProdutoID())));

                        // Prices are sent only for a package and for rows that belong to one
                        // (those with a parent produtoPedidoID).
                        if (produtoPedido.getProdutoPedidoID() != null ||
                                produtoPedido.getProdutoTipo().equals("Pacote")) {
                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][preco]", produtoPedido.getPreco().toString()));

                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][precovenda]", produtoPedido.getPrecoVenda().toString()));
                        }

                        nameValuePairs.add(new BasicNameValuePair(
                                "pedidos[" + i + "][quantidade]", Double.toString(produtoPedido.getQuantidade())));

                        nameValuePairs.add(new BasicNameValuePair(
                                "pedidos[" + i + "][detalhes]", produtoPedido.getDetalhes()));

                        // Only packages send their description.
                        if (produtoPedido.getProdutoTipo().equals("Pacote")) {
                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][descricao]", produtoPedido.getDescricao()));
                        }

                        // A row inside a package carries the ID of its parent row.
                        if (produtoPedido.getProdutoPedidoID() != null) {
                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][produtopedidoid]", Integer.toString(produtoPedido.getProdutoPedidoID())));
                        }

                        // Plain products outside a package have no formations; every other row
                        // sends the formations stored under its local ID.
                        if ((produtoPedido.getProdutoTipo().equals("Produto") &&
                                produtoPedido.getProdutoPedidoID() == null)) {
                            continue;
                        }

                        List<Formacao> formacaoList = formacaoDAOEx.getAll(produtoPedido.getID());
                        for (int j = 0; j < formacaoList.size(); j++) {
                            Formacao formacao = formacaoList.get(j);
                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][formacoes][" + j + "][tipo]", formacao.getTipo()));

                            nameValuePairs.add(new BasicNameValuePair(
                                    "pedidos[" + i + "][formacoes][" + j + "][quantidade]", Double.toString(formacao.getQuantidade())));

                            // A "Composicao" formation sends its composition ID; any other type
                            // sends its package ID.
                            if (formacao.getTipo().equals("Composicao")) {
                                nameValuePairs.add(new BasicNameValuePair(
                                        "pedidos[" + i + "][formacoes][" + j + "][composicaoid]", Integer.toString(formacao.getComposicaoID())));
                            } else {
                                nameValuePairs.add(new BasicNameValuePair(
                                        "pedidos[" + i + "][formacoes][" + j + "][pacoteid]", Integer.toString(formacao.getPacoteID())));
                            }
                        }
                    }

                    sendRequest.doPost(getResourceManager().getSettings().makeUrl("/app/pedido/"), nameValuePairs, listener);
                }
            }).start();
        } else {
            // Without a connection the error handler resets the send state, and the progress bar
            // is hidden again.
            onSendRequestError(getResources().getString(R.string.sincronizador_desconectado));
            hideProgressBar();
        }
    }

    private void appLogout() {
        getResourceManager().logout();

        Intent it = new Intent(getApplicationContext(), LoginActivity.class);
        // These flags clear the task, so Back cannot return to this screen after logout.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
    }

    private void listaPedidos() {
        showProgressBar();

        // Offline rows are read from the database at once, with no request.
        if (!online) {
            listaPedidosLocal();
            return;
        }

        Log.d("GrandChef", "Listando produtos do local '" + local.getTipo() + local.getID() + "'");

        // The tag "/app/pedido/listar" routes this request's callbacks to the list handlers.
        listRequest = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), "/app/pedido/listar");

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("tipo", local.getTipo()));
        if (local instanceof Comanda) {
            nameValuePairs.add(new BasicNameValuePair("comanda", Integer.toString(local.getID())));
        } else {
            nameValuePairs.add(new BasicNameValuePair("mesa", Integer.toString(local.getID())));
        }

        // The place is identified the same way as in a send: tipo plus either comanda or mesa.
        listRequest.doGet(getResourceManager().getSettings().makeUrl("/app/pedido/listar"), nameValuePairs, this);
    }

    @Override
    public void onRequestSuccess(AsyncRequest request, JSONObject data) {
        // Only the listing tag is checked; every other request is treated as a send.
        if (request.getTag().equals("/app/pedido/listar")) {
            onListRequestSuccess(data);
        } else {
            onSendRequestSuccess(data);
        }
    }

    @Override
    public void onRequestError(AsyncRequest request, String message) {
        if (request.getTag().equals("/app/pedido/listar")) {
            onListRequestError(message);
        } else {
            onSendRequestError(message);
        }

        // The progress bar is hidden after either kind of failure.
        hideProgressBar();
    }

    @Override
    public void onRequestRestore(AsyncRequest asyncRequest) {
        if (asyncRequest.getTag().equals("/app/pedido/listar")) {
            listRequest = asyncRequest;
        } else {
            sendRequest = asyncRequest;
        }

        Log.d("GrandChef", "Restaurou o request");
    }

    public void onSendRequestSuccess(JSONObject data) {
        sendRequest = null;

        try {
            String status = data.getString("status");
            if (status.equals("ok")) {
                // Exactly one of the two IDs stays 0, depending on whether local is a card or a
                // table.
                String tipo = "Mesa";
                int mesaID = 0, comandaID = 0;

                if (local instanceof Comanda) {
                    tipo = "Comanda";
                    comandaID = local.getID();
                } else {
                    mesaID = local.getID();
                }
                // The place's state is updated from the reply's "estado".
                local.setEstado(Local.estadoFromString(data.getString("estado")));

                // The local rows are deleted as soon as the server accepts the order; from here on
                // syncObj is what a retry uses.
                produtoPedidoDAOEx.delete(tipo, mesaID, comandaID);

                syncObj = data;

                // The return skips the refresh below, so the progress stays visible until the
                // order finishes or the retry view appears.
                syncOrder();
                return;
            } else {
                // A status other than "ok" becomes an exception carrying the server's "msg", shown
                // as a toast by the generic catch.
                throw new Exception(data.getString("msg"));
            }
        } catch (SyncClientDisconnectedException e) {
            e.printStackTrace();
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.sincronizador_desconectado))
                    .setMessage(getResources().getString(R.string.falha_impressao_sincronizacao))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Produtos: Falha ao enviar os produtos: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Reached only on failure; shows the button and the clear item again.
        invalidateOptionsMenu();
        updateSendBtn();
        hideProgressBar();
    }

    private SyncClient getSyncClient() {
        return ((CustomApplication) getApplication()).getSyncClient();
    }

    private void retrySync() {
        // Reopens the sync client if needed, then shows the retry view; its button calls syncOrder
        // again.
        if (!getSyncClient().isConnected()) {
            getSyncClient().open();
        }

        showRetry();
    }

    private void syncOrder() {
            try {
                // The sync client returns the confirmations to wait for; any failure shows a toast
                // and switches to the retry view.
                confirmList = getSyncClient().syncOrder(syncObj, local);
                confirmTimeout();
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GrandChef", "Produtos: Falha ao sincronizar pedido: " + e.getMessage());
                Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                retrySync();
            }
    }

    private void confirmTimeout() {
        boolean waitTimer = false;
        // Example: ["service=12"] starts the wait; a list with no "service=" entry finishes the
        // order at once.
        for (String value : confirmList) {
            if (value.contains("service=")) {
                waitTimer = true;
                break;
            }
        }
        if (waitTimer) {
            // only one pending timeout at a time
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            // Waits 10 seconds and ignores the ticks; when it ends it shows a toast and the retry
            // view. A confirmation that arrives later still reaches confirmTimeout and can finish
            // the order.
            retryTimer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.servico_nao_confirmado), Toast.LENGTH_LONG).show();
                    showRetry();
                }
            };

            retryTimer.start();
        } else {
            // Cleared so that neither onDestroy nor a later call finds a stale timer.
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }

            finishOrder();
        }
    }

    private void finishOrder() {
        // With the auto-logout setting on, the user returns to login; otherwise only this screen
        // closes.
        if (getResourceManager().getSettings().isAutoLogout()) {
            appLogout();
        } else {
            finish();
        }
    }

    public void onSendRequestError(String message) {
        sendRequest  = null;

        Log.d("GrandChef", "Produtos: Falha ao enviar os produtos da local");
        // Shows the message passed in, such as the disconnected text from sendOrder.
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

        invalidateOptionsMenu();
        updateSendBtn();
    }

    public void onListRequestSuccess(JSONObject data) {
        listRequest  = null;

        try {
            final String status = data.getString("status");
            if (status.equals("ok")) {
                JSONArray pedidosJson = data.getJSONArray("pedidos");
                // The rows and the total are both replaced from the server reply's "pedidos" and
                // "total".
                produtoPedidos = new ArrayList<>();
                for (int i = 0; i < pedidosJson.length(); i++) {
                    JSONObject pedidoJson = pedidosJson.getJSONObject(i);
                    ProdutoPedidoEx pedido = new ProdutoPedidoEx(pedidoJson);
                    produtoPedidos.add(pedido);
                }
                setNewList(produtoPedidos, data.getDouble("total"));
            } else {
                throw new Exception(data.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GrandChef", "Produtos: Falha ao listar produtos: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Runs after success or failure, so the progress bar never stays visible.
        hideProgressBar();
    }

    public void onListRequestError(String message) {
        listRequest = null;
        Log.d("GrandChef", "Produtos: Falha ao solicitar listagem dos produtos");
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    private void setNewList(List<ProdutoPedidoEx> pedidos, double total) {
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        // The adapter gets the online flag along with the rows.
        ProdutoPedidoAdapter adapter = new ProdutoPedidoAdapter(listViewProdutos.getContext(), pedidos, getResourceManager(), online);
        adapter.setOnItemDeleteListener(this);
        listViewProdutos.setAdapter(adapter);

        updateTotal(total);
    }

    private void updateTotal(double total) {
        TextView tv = findViewById(R.id.tv_total);
        this.total = total;
        // Formatted with the French locale, so the pattern's separators follow French conventions.
        tv.setText(String.format(Locale.FRANCE, getResources().getString(R.string.preco_formato), total));
    }

    private void listaPedidosLocal() {
        String tipo;

        if (local instanceof Comanda) {
            tipo = "Comanda";
        } else {
            tipo = "Mesa";
        }

        // The place ID is passed as both the table and the card argument, together with tipo.
        produtoPedidos = produtoPedidoDAOEx.getAll(tipo, local.getID(), local.getID());
        setNewList(produtoPedidos, produtoPedidoDAOEx.getTotal(tipo, local.getID(), local.getID()));

        hideProgressBar();
    }

    /**
     * Shows the list and hides the progress area.
     */
    private void hideProgressBar() {
        linearActionProgress.setVisibility(View.GONE);
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        listViewProdutos.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner and hides the list and the retry button.
     */
    private void showProgressBar() {
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        listViewProdutos.setVisibility(View.GONE);
        linearTryAgain.setVisibility(View.GONE);
        pbHeaderProgress.setVisibility(View.VISIBLE);
        linearActionProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the retry button in place of the spinner and hides the list.
     */
    private void showRetry() {
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        listViewProdutos.setVisibility(View.GONE);
        pbHeaderProgress.setVisibility(View.GONE);
        linearTryAgain.setVisibility(View.VISIBLE);
        linearActionProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemDeleteClick(View v, final ProdutoPedidoEx pedido, int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.cancelamento_produto);
        dialog.setMessage(getResources().getString(R.string.deseja_cancelar_produto, pedido.getTextDescricao()));

        dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteProdutoPedido(pedido);
            }
        });
        dialog.setNegativeButton(android.R.string.no, null);
        dialog.show();
    }

    private void deleteProdutoPedido(ProdutoPedidoEx pedido) {
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        // The row is removed from the database, the adapter and the backing list.
        produtoPedidoDAOEx.delete(pedido);
        ProdutoPedidoAdapter adapter = (ProdutoPedidoAdapter) listViewProdutos.getAdapter();
        adapter.remove(pedido);
        produtoPedidos.remove(pedido);

        // Example: a total of 50 and a 20 package with two 5 children gives 50 - 20 - 5 - 5 = 20.
        double newTotal = total - pedido.getTotal();
        if (!pedido.getProdutoTipo().equals("Pacote")) {
            updateTotal(newTotal);
            return;
        }

        // Goes backwards so removing an item does not skip the next one; a package's children are
        // the rows whose produtoPedidoID equals the package's ID.
        for (int i = produtoPedidos.size() - 1; i >= 0; i--) {
            ProdutoPedidoEx prodPedido = produtoPedidos.get(i);
            if (prodPedido.getProdutoPedidoID() != null &&
                    prodPedido.getProdutoPedidoID().equals(pedido.getID())) {
                adapter.remove(prodPedido);
                produtoPedidos.remove(prodPedido);
                newTotal -= prodPedido.getTotal();
            }
        }
        updateTotal(newTotal);
    }

    private void deleteTodosProdutoPedido() {
        AbsListView listViewProdutos = findViewById(R.id.listViewProdutos);
        String tipo = (local instanceof Comanda) ? "Comanda" : "Mesa";
        // Deletes every stored row of this place, then empties the adapter and the list and sets
        // the total to zero.
        produtoPedidoDAOEx.delete(tipo, local.getID(), local.getID());
        ProdutoPedidoAdapter adapter = (ProdutoPedidoAdapter) listViewProdutos.getAdapter();
        adapter.clear();
        produtoPedidos.clear();

        updateTotal(0.00);
    }

    @Override
    public void onClick(View v) {
        // Try again redoes the sync with the saved reply; it does not resend the order.
        if (v.getId() == R.id.btnTryAgain) {
            showProgressBar();
            syncOrder();
        } else if (v.getId() == R.id.fbtn_send) {
            sendOrder();
        }
    }

    /**
     * Table, order, card and connection events do not change this screen.
     */
    @Override
    public void onTableChanged(int id, int action) {

    }

    @Override
    public void onOrderChanged(int id, int mesaId, int comandaId, int estado, int action) {

    }

    @Override
    public void onCardChanged(int comandaId, int action) {

    }

    @Override
    public void onConnectedSync() {

    }

    @Override
    public void onDisconnectSync() {

    }

    /**
     * A print confirmation removes the matching "service=<id>" entry; for example, confirming
     * request 12 removes "service=12". Then the timeout is checked again, which finishes the order
     * once the list holds no service entries. It arrives on the socket's thread and is handled on
     * the UI thread.
     */
    @Override
    public void onConfirmCommand(final int id, final int action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Confirmations for any other action are ignored.
                if (action == SyncClient.CONFIRM_ACTION_PRINT) {
                    confirmList.remove("service=" + id);
                    confirmTimeout();
                }
            }
        });
    }

    private void showDialogFechamento() {
        // The closing dialog gets the same Local through its arguments.
        DialogFechamento newFragment = new DialogFechamento();
        FragmentManager fm = getSupportFragmentManager();

        Bundle arg = new Bundle();
        arg.putSerializable("Local", local);
        newFragment.setArguments(arg);
        newFragment.show(fm, "dialog");
    }
}
