/*
 * Shows a grid of tables fetched from the server, tags each table with a badge count read from the
 * local database, and keeps the grid current from sync events. onCreate restores shared state,
 * wires the grid, search and swipe-to-refresh, registers for sync events and starts listarMesas.
 * The server reply comes back through onRequestSuccess into tableRequestSuccess, which builds a
 * fresh MesaAdapter. Taps and numeric searches go through showMesaOptions, which sets
 * mesaSelecionada. addProduct, listProducts, printOrder and showDialogFechamento then act on that
 * table. Order events edit table states in place, while table events trigger a full reload.
 */
package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import br.com.fenmedor.grandchef.adapters.MesaAdapter;
import br.com.fenmedor.grandchef.classes.Local;
import br.com.fenmedor.grandchef.classes.Mesa;
import br.com.fenmedor.grandchef.classes.util.IconOption;
import br.com.fenmedor.grandchef.dao.ex.ProdutoPedidoDAOEx;
import br.com.fenmedor.grandchef.db.DatabaseHelper;
import br.com.fenmedor.grandchef.fragments.DialogFechamento;
import br.com.fenmedor.grandchef.fragments.OptionDialogFragment;
import br.com.fenmedor.grandchef.helper.ResourceManager;
import br.com.fenmedor.grandchef.settings.CustomApplication;
import br.com.fenmedor.grandchef.sync.SyncClient;
import br.com.fenmedor.grandchef.sync.SyncListener;
import br.com.fenmedor.grandchef.tasks.AsyncRequest;
import br.com.fenmedor.grandchef.tasks.JsonRequest;
import br.com.fenmedor.grandchef.tasks.RequestListener;
import br.com.fenmedor.grandchef.util.OrderOptionListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TableActivity extends AppCompatActivity
        implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, SyncListener, SearchView.OnQueryTextListener, OrderOptionListener, RequestListener {

    /**
     * The refresh spinner is switched on by listarMesas and off again on both the success and the
     * error paths.
     */
    private SwipeRefreshLayout swipeRefreshMesas;
    /**
     * Null until the first successful listing. After that it is replaced by a new adapter on every
     * successful listing.
     */
    private MesaAdapter mesasAdapter;
    /**
     * The table that the icon options and the follow-up screens act on. Only showMesaOptions sets
     * it.
     */
    private Mesa mesaSelecionada;

    /**
     * Set in onCreateOptionsMenu and collapsed again in onQueryTextSubmit once a search is done.
     */
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Holds the pending listing request. It is cleared by the success and error callbacks and
     * reassigned when a request is restored.
     */
    private AsyncRequest    request;
    /**
     * Badge counts keyed by table ID. SparseIntArray.get returns 0 for any ID that is missing, so
     * tables with no entry show a zero badge.
     */
    private SparseIntArray  orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permits every operation on this thread, including disk and network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_table);

        // After recreation the shared resource manager reloads from the saved bundle. On a first
        // launch it reads the intent extras instead.
        if (savedInstanceState != null) {
            getResourceManager().onCreate(savedInstanceState);
        } else {
            getResourceManager().onCreate(getIntent().getExtras());
        }

        GridView gridViewMesas = findViewById(R.id.gridViewMesas);
        gridViewMesas.setOnItemClickListener(this);
        gridViewMesas.setOnItemLongClickListener(this);
        ViewCompat.setNestedScrollingEnabled(gridViewMesas, true);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        swipeRefreshMesas = findViewById(R.id.swipeRefreshMesas);
        swipeRefreshMesas.setOnRefreshListener(this);

        // The sync client receives the employee ID before the application reconnects and before
        // this activity starts listening.
        getSyncClient().setFuncionarioId(getResourceManager().getSettings().getFuncionarioId());
        CustomApplication app = (CustomApplication) this.getApplication();
        app.reconnect();

        // This registration is paired with the removal in onDestroy, so events stop reaching a
        // destroyed activity.
        getSyncClient().addSyncListener(this);

        listarMesas();
    }

    @Override
    protected void onDestroy() {
        getSyncClient().removeSyncListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Badge counts are refreshed on every return to the screen, so counts changed on other
        // screens reappear here.
        loadOrderInfo();
        super.onResume();
    }

    /**
     * Reads the badge counts from the local database and copies them onto the tables already
     * loaded, then redraws. For example, with orderInfo {5→3}, table 5 shows 3 and table 6 shows
     * 0. If no listing has arrived yet, the map is only stored, and tableRequestSuccess applies it
     * later.
     */
    private void loadOrderInfo() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        ProdutoPedidoDAOEx produtoPedidoDAO = new ProdutoPedidoDAOEx(databaseHelper);
        orderInfo = produtoPedidoDAO.getAllBadgeCount("Mesa");

        if (mesasAdapter != null) {
            for (int i = 0; i < mesasAdapter.getCount(); i++) {
                Mesa mesa = mesasAdapter.getItem(i);
                if (mesa != null) {
                    mesa.setBadge(orderInfo.get(mesa.getID()));
                }
            }
            mesasAdapter.notifyDataSetChanged();
        }
    }

    private ResourceManager getResourceManager() {
        return ((CustomApplication) getApplication()).getResourceManager();
    }

    private SyncClient getSyncClient() {
        return ((CustomApplication) getApplication()).getSyncClient();
    }

    /**
     * Detaches the activity from the application, then writes the resource manager's state into
     * outState so that onCreate can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CustomApplication app = (CustomApplication) this.getApplication();
        app.detach(this);
        getResourceManager().onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        CustomApplication app = (CustomApplication) this.getApplication();
        app.attach(this);
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.table, menu);

        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
            if (searchView != null) {
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null) {
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                }

                // The input is limited to numbers because submitSearchTable treats the query as a
                // table ID.
                searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                searchView.setOnQueryTextListener(this);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Parses the query as a table ID and opens the options of the first loaded table with that ID.
     * A non-numeric query, or an ID that is not in the grid, does nothing. For example, "12" opens
     * table 12 if it is listed.
     */
    private void submitSearchTable(String query) {
        GridView gridViewMesas  = findViewById(R.id.gridViewMesas);
        ListAdapter adapter = gridViewMesas.getAdapter();

        if (adapter == null)
            return;

        int id = 0;
        try {
            id = Integer.valueOf(query);
        } catch (NumberFormatException nfe) {
            return;
        }

        MesaAdapter mesaAdapter = (MesaAdapter) adapter;
        for (int i = 0; i < mesaAdapter.getCount(); i++) {
            Mesa mesa = mesaAdapter.getItem(i);
            if (mesa != null) {
                if (id == mesa.getID()) {
                    showMesaOptions(mesa);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_ordenar);
        item.setTitle(getResources().getString(getResourceManager().getSettings().isOrderByTable() ? R.string.ordenar_atendente : R.string.ordenar_por_mesa));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_ordenar:
                // Flips the ordering flag, updates the title at once and reloads, because the
                // ordering is applied by the server.
                getResourceManager().getSettings().setOrderByTable(!getResourceManager().getSettings().isOrderByTable());
                item.setTitle(getResources().getString(getResourceManager().getSettings().isOrderByTable() ? R.string.ordenar_atendente : R.string.ordenar_por_mesa));
                listarMesas();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Sends a GET to the listing path. It adds "ordenar=mesa" only when ordering by table, and
     * otherwise sends no ordering parameter. The callbacks handle only replies whose tag equals
     * this same path string.
     */
    private void listarMesas() {
        // The spinner is cleared when the response arrives, or when the request fails.
        swipeRefreshMesas.setRefreshing(true);
        request = new AsyncRequest(this, new JsonRequest(getResourceManager().getHttpContext()), "/app/mesa/listar");

        ArrayList<NameValuePair> params = new ArrayList<>();

        if (getResourceManager().getSettings().isOrderByTable()) {
            params.add(new BasicNameValuePair("ordenar", "mesa"));
        }

        request.doGet(getResourceManager().getSettings().makeUrl("/app/mesa/listar"), params, this);
    }

    /**
     * A status of "ok" turns each element of "mesas" into a Mesa carrying its badge and swaps in a
     * new adapter. Any other status is thrown with the server's "msg", so it shares the catch with
     * JSON errors: log, toast and stop the spinner. The badge lookup relies on orderInfo having
     * been loaded by onResume.
     */
    private void tableRequestSuccess(JSONObject json) {
        try {
            String status = json.getString("status");
            if (status.equals("ok")) {
                JSONArray jsonArrayMesas = json.getJSONArray("mesas");

                List<Mesa> mesas = new ArrayList<>();
                for (int i = 0; i < jsonArrayMesas.length(); i++) {
                    JSONObject mesaJson = jsonArrayMesas.getJSONObject(i);
                    Mesa mesa = new Mesa(mesaJson);
                    mesa.setBadge(orderInfo.get(mesa.getID()));
                    mesas.add(mesa);
                }

                swipeRefreshMesas.setRefreshing(false);

                GridView gridViewMesas  = findViewById(R.id.gridViewMesas);
                mesasAdapter = new MesaAdapter(this, mesas);
                gridViewMesas.setAdapter(mesasAdapter);
            } else {
                throw new Exception(json.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();

            Log.d("GrandChef", "Mesas: Falha ao listar mesas: " + e.getMessage());
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            swipeRefreshMesas.setRefreshing(false);
        }
    }

    @Override
    public void onRequestSuccess(AsyncRequest request, JSONObject jsonObject) {
        // Dropping the stored request marks that nothing is pending any more. Replies with other
        // tags are ignored.
        this.request = null;
        String tag = request.getTag();

        if ("/app/mesa/listar".equals(tag)) {
            tableRequestSuccess(jsonObject);
        }
    }

    @Override
    public void onRequestError(AsyncRequest request, String message) {
        // On a failed listing the spinner is stopped here, because the success path will never
        // run.
        this.request = null;
        String tag = request.getTag();

        if ("/app/mesa/listar".equals(tag)) {
            Log.d("GrandChef", "Mesas: Falha ao solicitar listagem das mesas");
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            swipeRefreshMesas.setRefreshing(false);
        }
    }

    @Override
    public void onRequestRestore(AsyncRequest request) {
        this.request = request;
        Log.d("GrandChef", "Restaurou o request");
    }

    /**
     * A tap opens the same flow as a numeric search.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Mesa mesa = ((MesaAdapter)parent.getAdapter()).getItem(position);
        if (mesa != null) {
            showMesaOptions(mesa);
        }
    }

    /**
     * A table joined to another is swapped for the table it is joined to, when that one is in the
     * grid, so every action lands on the shared order. For example, table 4 with juntaID 2 opens
     * table 2. A free table goes straight to adding products. Any other table gets three options,
     * whose IDs 1 to 3 are the ones handled in onIconClick.
     */
    private void showMesaOptions(Mesa mesa) {
        if (mesa.getJuntaID() != null) {
            MesaAdapter mesasAdapter = (MesaAdapter) ((GridView)findViewById(R.id.gridViewMesas)).getAdapter();
            Mesa linked = findTableById(mesasAdapter, mesa.getJuntaID());
            if (linked != null) {
                mesa = linked;
            }
        }

        this.mesaSelecionada = mesa;

        // A free table has no open order, so the flow goes straight to adding products and skips
        // the options dialog.
        if (this.mesaSelecionada.getEstado() == Local.ESTADO_LIVRE) {
            addProduct();
        } else  {
            List<IconOption> options = new ArrayList<>();
            options.add(new IconOption(1, R.drawable.ic_plus_circle_grey600_48dp, R.string.adicionar));
            options.add(new IconOption(2, R.drawable.ic_cart_grey600_48dp, R.string.pedidos));
            options.add(new IconOption(3, R.drawable.ic_printer_grey600_48dp, R.string.conta_imprimir));

            OptionDialogFragment dialog = OptionDialogFragment.newInstance(options);
            dialog.setClickListener(this);
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onRefresh() {
        listarMesas();
    }

    @Override
    public void onTableChanged(final int id, final int action) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listarMesas();
            }
        });
    }

    /**
     * Builds a probe Mesa holding only the ID and asks the adapter for its position. The match
     * therefore depends on how the adapter compares the probe with loaded tables. It returns null
     * when the position is negative.
     */
    public Mesa findTableById(MesaAdapter mesasAdapter, int id) {
        Mesa mesaSearch = new Mesa();
        mesaSearch.setID(id);

        int pos = mesasAdapter.getPosition(mesaSearch);
        if (pos < 0) {
            return null;
        } else {
            return mesasAdapter.getItem(pos);
        }
    }

    /**
     * Clears the join fields of every loaded table whose juntaID equals this table's ID. For
     * example, closing table 3 unlinks tables 7 and 8 if both were joined to 3. The Integer
     * juntaID is unboxed for the comparison.
     */
    private void resetLinkedTable(MesaAdapter mesasAdapter, Mesa mesa) {
        for (int i = 0; i < mesasAdapter.getCount(); i++) {
            Mesa mesaChild = mesasAdapter.getItem(i);
            if (mesaChild != null) {
                if (mesaChild.getJuntaID() != null) {
                    if (mesaChild.getJuntaID() == mesa.getID()) {
                        mesaChild.setJuntaID(null);
                        mesaChild.setJuntaNome(null);
                    }
                }
            }
        }
    }

    @Override
    public void onOrderChanged(final int id, final int mesaId, final int comandaId, final int estado, final int action) {

        // Only table orders are handled here, meaning comandaId 0 with a real mesaId. All other
        // orders are ignored.
        if (comandaId != 0 || mesaId == 0)
            return;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridView gridViewMesas = findViewById(R.id.gridViewMesas);
                // The adapter is null until the first listing succeeds, and in that case the event
                // is dropped.
                MesaAdapter mesasAdapter = (MesaAdapter) gridViewMesas.getAdapter();

                if (mesasAdapter == null) {
                    Log.d("GrandChef", "Nenhum adapter");
                    return;
                }

                Mesa mesa = findTableById(mesasAdapter, mesaId);
                if (mesa == null) {
                    Log.d("GrandChef", "Mesa " + mesaId + " n\u00e3o encontrada");
                    return;
                }

                // Each action sets the table's state locally. Info and pay return before
                // notifyDataSetChanged, so they leave the grid untouched.
                switch (action) {
                    // Adding, deleting and opening all mark the table busy, so removing a product
                    // does not free the table.
                    case SyncClient.ORDER_ACTION_ADDED:
                        mesa.setEstado(Local.ESTADO_OCUPADO);
                        break;

                    case SyncClient.ORDER_ACTION_DELETED:
                        mesa.setEstado(Local.ESTADO_OCUPADO);
                        break;

                    case SyncClient.ORDER_ACTION_OPEN:
                        mesa.setEstado(Local.ESTADO_OCUPADO);
                        break;

                    // Closing frees the table and unlinks every table joined to it.
                    case SyncClient.ORDER_ACTION_CLOSE:
                        mesa.setEstado(Local.ESTADO_LIVRE);
                        resetLinkedTable(mesasAdapter, mesa);
                        break;

                    case SyncClient.ORDER_ACTION_INFO:
                        return;

                    case SyncClient.ORDER_ACTION_STATE:
                        // This is the only action that copies the state from the event as it
                        // arrives.
                        mesa.setEstado(estado);
                        break;

                    case SyncClient.ORDER_ACTION_PAY:
                        return;

                    // A reservation sets the reserved state whatever the previous state was.
                    case SyncClient.ORDER_ACTION_RESERV:
                        mesa.setEstado(Local.ESTADO_RESERVADO);
                        break;

                    case SyncClient.ORDER_ACTION_FREE:
                        // A busy table releases the tables joined to it, and a free table that is
                        // joined to another drops that join. A free table with no join triggers a
                        // full reload. The table always ends free.
                        if (mesa.getEstado() != Local.ESTADO_LIVRE) {
                            resetLinkedTable(mesasAdapter, mesa);
                        } else if (mesa.getJuntaID() != null) {
                            mesa.setJuntaID(null);
                            mesa.setJuntaNome(null);
                        } else {
                            listarMesas();
                        }
                        mesa.setEstado(Local.ESTADO_LIVRE);
                        break;
                }
                mesasAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        submitSearchTable(query);
        searchView.setIconified(true);
        searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Passes the selected table under the "Local" key to the category screen. Free tables arrive
     * here straight from showMesaOptions.
     */
    public void addProduct() {
        Intent mainIntent = new Intent(getApplicationContext(), CategoryActivity.class);
        mainIntent.putExtra("Local", mesaSelecionada);
        startActivity(mainIntent);
    }

    /**
     * A free table has no order to show, so nothing opens. The order screen also gets "Online" set
     * to true.
     */
    public void listProducts() {
        if (mesaSelecionada.getEstado() == Local.ESTADO_LIVRE)
            return;

        Intent mainIntent = new Intent(getApplicationContext(), OrderActivity.class);
        mainIntent.putExtra("Local", mesaSelecionada);
        mainIntent.putExtra("Online", true);
        startActivity(mainIntent);
    }

    /**
     * Asks the sync client to print the selected table's bill and skips free tables. Any exception
     * is shown as a print failure with the disconnected-synchronizer message.
     */
    public void printOrder() {
        if (mesaSelecionada.getEstado() == Local.ESTADO_LIVRE)
            return;

        try
        {
            getSyncClient().printOrder(mesaSelecionada, mesaSelecionada.getID(), 0);

        } catch (Exception e) {
            Log.d("GrandChef", "Mesas: Falha ao imprimir conta");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.falha_impressao)
                    .setMessage(R.string.sincronizador_desconectado)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Hands the selected table to the closing dialog through its arguments, under the same "Local"
     * key that the intents use.
     */
    public void showDialogFechamento()
    {
        DialogFechamento dialogFechamento = new DialogFechamento();
        FragmentManager manager = getSupportFragmentManager();

        //Passa a mesa para o dialog
        Bundle bundle = new Bundle();
        bundle.putSerializable("Local", mesaSelecionada);
        dialogFechamento.setArguments(bundle);
        dialogFechamento.show(manager, "dialog");
    }

    @Override
    public void onIconClick(View v, IconOption option) {
        // IDs 1 to 3 match the options built in showMesaOptions, and any other ID is ignored.
        switch (option.getId()) {
            case 1:
                // The closing state turns the "add" option into opening the closing dialog instead
                // of adding products.
                if (mesaSelecionada.getEstado() != Local.ESTADO_FECHAMENTO)
                    addProduct();
                else
                    showDialogFechamento();
                break;

            case 2:
                listProducts();
                break;

            case 3:
                printOrder();
                break;
        }
    }

    /**
     * Card, command and connection events do not change the grid, so these handlers do nothing.
     */
    @Override
    public void onCardChanged(int comandaId, int action) {
        // Ignore
    }

    @Override
    public void onConfirmCommand(int id, int action) {
        // Ignore
    }

    @Override
    public void onDisconnectSync() {
        // Ignore
    }

    @Override
    public void onConnectedSync() {
        // Ignore
    }
}
