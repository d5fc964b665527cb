/*
 * Shows the server's list of cards (comandas) in a grid and lets the user refresh it, reorder it,
 * find a card by number and act on a card. listarComandas sends a tagged GET request, and
 * onRequestSuccess routes the reply to cardRequestSuccess, which builds a new ComandaAdapter. That
 * method attaches badge counts read from the local database by loadOrderInfo. SyncClient events,
 * registered in onCreate and removed in onDestroy, either reload the list or patch a card's state
 * in place on the UI thread. A tap or a search stores the card in comandaSelecionada, and the
 * option dialog's callbacks and the dialogs they open all read that field.
 */
package br.com.fenmedor.grandchef;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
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

import br.com.fenmedor.grandchef.adapters.ComandaAdapter;
import br.com.fenmedor.grandchef.classes.Comanda;
import br.com.fenmedor.grandchef.classes.Local;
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

public class CardActivity extends AppCompatActivity implements
	AdapterView.OnItemClickListener,
	SwipeRefreshLayout.OnRefreshListener,
	SyncListener,
	SearchView.OnQueryTextListener,
	OrderOptionListener,
	RequestListener
{
	/**
	 * The list request in flight. It is cleared when a success or error callback arrives and set
	 * again when onRequestRestore hands a request back.
	 */
	private AsyncRequest request;
	private SwipeRefreshLayout swipeRefreshComandas;
	private ComandaAdapter comandasAdapter;

	private SearchView searchView;
	private MenuItem searchMenuItem;
	/**
	 * Maps a card id to its badge count. SparseIntArray.get returns 0 for an id that is not
	 * present, so cards with no local orders show a badge of 0.
	 */
	private SparseIntArray orderInfo;
	/**
	 * The card last chosen by a tap or a numeric search. addProduct, listProducts, printOrder,
	 * openCard and showDialogFechamento all act on it.
	 */
	private Comanda comandaSelecionada;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_card);

		// On recreation the resource manager reloads from the saved bundle. On first launch it
		// reads the launching intent's extras instead.
		if (savedInstanceState != null)
			getResourceManager().onCreate(savedInstanceState);
		else
			getResourceManager().onCreate(getIntent().getExtras());

		GridView gridView = findViewById(R.id.gridViewComandas);
		gridView.setOnItemClickListener(this);
		ViewCompat.setNestedScrollingEnabled(gridView, true);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		swipeRefreshComandas = findViewById(R.id.swipeRefreshComandas);
		swipeRefreshComandas.setOnRefreshListener(this);

		// The employee id from settings is set on the sync client before the application
		// reconnects and this activity subscribes to sync events.
		getSyncClient().setFuncionarioId(getResourceManager().getSettings().getFuncionarioId());
		((CustomApplication) getApplication()).reconnect();
		getSyncClient().addSyncListener(this);

		// The first load starts here and completes asynchronously. The badge lookup in
		// cardRequestSuccess reads orderInfo, which onResume fills.
		listarComandas();
	}

	@Override
	protected void onDestroy() {
		getSyncClient().removeSyncListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Badge counts are reread on every resume, so returning from an order screen refreshes
		// them on the existing adapter without a server call.
		loadOrderInfo();
		super.onResume();
	}

	private void loadOrderInfo() {
		DatabaseHelper db = new DatabaseHelper(this);
		ProdutoPedidoDAOEx dao = new ProdutoPedidoDAOEx(db);
		// Badge counts are read only for entries of kind "Comanda".
		orderInfo = dao.getAllBadgeCount("Comanda");

		// Before the first reply there is no adapter, so only orderInfo is filled and
		// cardRequestSuccess applies it later.
		if (comandasAdapter != null) {
			for (int i = 0; i < comandasAdapter.getCount(); i++) {
				Comanda comanda = comandasAdapter.getItem(i);
				if (comanda != null) {
					comanda.setBadge(orderInfo.get(comanda.getID()));
				}
			}
			comandasAdapter.notifyDataSetChanged();
		}
	}
	
	private ResourceManager getResourceManager() {
		return ((CustomApplication)getApplication()).getResourceManager();
	}

	private SyncClient getSyncClient() {
		return ((CustomApplication)getApplication()).getSyncClient();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The application detaches this activity before the resource manager writes its state.
		// onRestoreInstanceState reattaches it before the superclass restores.
		super.onSaveInstanceState(outState);
		((CustomApplication)getApplication()).detach(this);
		getResourceManager().onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		((CustomApplication)getApplication()).attach(this);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.card, menu);

		searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null) {
			searchView = (SearchView) searchMenuItem.getActionView();
			if (searchView != null) {
				SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				if (manager != null) {
					SearchableInfo info = manager.getSearchableInfo(getComponentName());
					searchView.setSearchableInfo(info);
				}
				// Cards are looked up by number, so the keyboard is numeric. The input still
				// passes through the integer parse in submitSearchCard.
				searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
				searchView.setOnQueryTextListener(this);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves typing to the SearchView's default handling, so nothing filters
		// while the user types.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// After the lookup the search view is iconified and collapsed. Returning true marks the
		// submit as handled by this listener.
		this.submitSearchCard(query);
		searchView.setIconified(true);
		searchMenuItem.collapseActionView();
		return true;
	}

	/**
	 * Finds a card by exact id among the loaded items and opens its options. Text that does not
	 * parse as an integer, including an empty query, returns without doing anything.
	 */
	private void submitSearchCard(String query) {
		GridView view = findViewById(R.id.gridViewComandas);
		ListAdapter mAdapter = view.getAdapter();
		if (mAdapter == null) {
			return;
		}

		int i;
		int comanda_id = 0;
		ComandaAdapter adapter = (ComandaAdapter) mAdapter;
		try {
			comanda_id = Integer.valueOf(query);
		}
		catch (NumberFormatException e) {
			return;
		}

		Comanda mCard = null;
		// mCard is reset to null after each non-matching item, so it is non-null after the loop
		// only on a match. For example, with ids 5 and 12 a query of "12" breaks at i=1 with card
		// 12, while "7" leaves null and nothing opens.
		for (i = 0; i < adapter.getCount(); i++) {
			mCard = adapter.getItem(i);
			if (mCard != null) {
				if (comanda_id == mCard.getID()) {
					break;
				}
			}
			mCard = null;
		}

		if (mCard != null) {
			showComandaActivity(mCard);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mOrder = menu.findItem(R.id.action_ordenar);
		// The menu title is picked from the current order-by-card setting each time the menu is
		// prepared.
		String title = getResources().getString(getResourceManager().getSettings().isOrderByCard() ? R.string.ordenar_atendente : R.string.ordenar_por_comanda);
		mOrder.setTitle(title);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_ordenar:
				// Flips the saved ordering, updates this item's title to match the new value and
				// reloads the list so the server applies it.
				getResourceManager().getSettings().setOrderByCard(!getResourceManager().getSettings().isOrderByCard());
				String title = getResources().getString(getResourceManager().getSettings().isOrderByCard() ? R.string.ordenar_atendente : R.string.ordenar_por_comanda);
				item.setTitle(title);
				listarComandas();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
		}

		// Returns true for every item, including ids not handled in the switch.
		return true;
	}

	private void listarComandas() {
		// The spinner is turned on here and turned off by the success, failure and error paths.
		swipeRefreshComandas.setRefreshing(true);
		// The path given here is the string that onRequestSuccess and onRequestError compare with
		// req.getTag() to route the reply.
		request = new AsyncRequest(this,new JsonRequest(getResourceManager().getHttpContext()),"/app/comanda/listar");
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The "ordenar=comanda" parameter is sent only when ordering by card. Otherwise the
		// request carries no parameters and the server's default order applies.
		if (getResourceManager().getSettings().isOrderByCard()) {
			params.add(new BasicNameValuePair("ordenar", "comanda"));
		}
		
		request.doGet(getResourceManager().getSettings().makeUrl("/app/comanda/listar"), params, this);
    }

    private void cardRequestSuccess(JSONObject response) {
    	try {
    		// Any status other than "ok" is raised with the server's "msg" text and shown as a
    		// toast by the catch below, which also stops the refresh spinner.
    		if (response.getString("status").equals("ok")) {
    			// A missing "comandas" key or a malformed item throws a JSON exception, which
    			// lands in the catch below like a non-ok status.
    			JSONArray comandas = response.getJSONArray("comandas");
    			
    			List<Comanda> listaComandas = new ArrayList<Comanda>();
    			for (int i = 0; i < comandas.length(); i++) {
    				
    				JSONObject item = comandas.getJSONObject(i);
    				
    		    	// Each card is built from its JSON object and gets the badge count stored
    		    	// locally for its id.
    		    	Comanda comanda = new Comanda(item);
    		    	comanda.setBadge(orderInfo.get(comanda.getID()));
    				listaComandas.add(comanda);
    			}

				swipeRefreshComandas.setRefreshing(false);
    			
    			GridView mComandas = findViewById(R.id.gridViewComandas);
    			// A fresh adapter replaces the old one. This drops any state changes patched in
    			// place by onOrderChanged in favour of the server's list.
    			comandasAdapter = new ComandaAdapter(this, listaComandas);
    			mComandas.setAdapter(comandasAdapter);
			}
			else
				throw new Exception(response.getString("msg"));
	    	
		}
    	catch (Exception e) {
			e.printStackTrace();
    		Log.d("GrandChef", "Comandas: Falha ao listar comandas: " + e.getMessage());
    		Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    		swipeRefreshComandas.setRefreshing(false);
		}
    }

	@Override
	public void onRequestSuccess(AsyncRequest req, JSONObject json) {
		// The stored request is cleared before routing. Replies with any other tag are ignored.
		this.request = null;
		
		if ("/app/comanda/listar".equals(req.getTag())) {
			cardRequestSuccess(json);
		}
	}

	@Override
	public void onRequestError(AsyncRequest req, String message) {
		// Only a failed list request is reported to the user, and its spinner is stopped.
		this.request = null;
		
		String action = req.getTag();
		if ("/app/comanda/listar".equals(action)) {
			Log.d("GrandChef", "Comandas: Falha ao solicitar listagem das comandas");
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			swipeRefreshComandas.setRefreshing(false);
		}
	}

	@Override
	public void onRequestRestore(AsyncRequest req) {
		// Keeps the request handed back after recreation so it is referenced again.
		this.request = req;
		Log.d("GrandChef", "Restaurou o request");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is read from the clicked view's parent, so the tapped position maps to the
		// current list.
		ComandaAdapter adapter = (ComandaAdapter) parent.getAdapter();

		Comanda comanda = adapter.getItem(position);
		showComandaActivity(comanda);
	}

	private void showComandaActivity(Comanda comanda) {
		comandaSelecionada = comanda;

		// A free card skips the option dialog and opens the editor directly.
		if (comandaSelecionada.getEstado() == Local.ESTADO_LIVRE) {
			openCard();
			return;
		}

		// The ids 1, 2, 3 and 9 given to the options are the values onIconClick switches on.
		// Option 9 is offered only when the user has the "ReservarMesa" access right.
		List<IconOption> gridOptions = new ArrayList<IconOption>();
		gridOptions.add(new IconOption(1, R.drawable.ic_plus_circle_grey600_48dp, R.string.adicionar));
		gridOptions.add(new IconOption(2, R.drawable.ic_cart_grey600_48dp, R.string.pedidos));
		gridOptions.add(new IconOption(3, R.drawable.ic_printer_grey600_48dp, R.string.conta_imprimir));
		if(getResourceManager().getAccess().has("ReservarMesa"))
			gridOptions.add(new IconOption(9, R.drawable.ic_pencil_grey600_48dp, R.string.editar_card));

		OptionDialogFragment components = OptionDialogFragment.newInstance(gridOptions);
		components.setClickListener(this);
		components.show(getSupportFragmentManager(), "dialog");
	}

	private void openCard() {
		Intent intent = new Intent(getApplicationContext(), EditLocalActivity.class);
		// The card travels under the "Local" key, the same key the product, order and closing
		// screens receive.
		intent.putExtra("Local", comandaSelecionada);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		listarComandas();
	}
	
	/**
	 * Table events are ignored here, as are command confirmations and sync connect or disconnect
	 * notices.
	 */
	@Override
	public void onTableChanged(int id, int action) {
	}

	@Override
	public void onCardChanged(int comandaId, int action) {
		// Any card change reloads the whole list from the server on the UI thread, whatever
		// comandaId or action are.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listarComandas();
			}
		});
	}

	@Override
	public void onConfirmCommand(int id, int action) {
	}

	@Override
	public void onConnectedSync() {
	}

	@Override
	public void onDisconnectSync() {
	}
	
	@Override
	public void onOrderChanged(final int id, final int mesaId, final int comandaId, final int estado, final int action) {
		// An order event with a card id of 0 is ignored, since there is no card to update.
		if (comandaId == 0) {
			return;
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GridView mComandas = findViewById(R.id.gridViewComandas);
				ComandaAdapter adapter = (ComandaAdapter) mComandas.getAdapter();
				
				if (adapter == null) {
					Log.d("GrandChef", "Nenhum adapter");
					return;
				}
				
				// The adapter's getPosition is given a probe card that carries only the id. A
				// negative index means the card is not in the loaded list, and nothing changes.
				Comanda mCard = new Comanda();
				mCard.setID(comandaId);
				
				int index = adapter.getPosition(mCard);
				if (index < 0) {
					Log.d("GrandChef", "Comanda " + comandaId + " não encontrada");
					return;
				}
				
				mCard = adapter.getItem(index);
				if (mCard != null) {
					// Info and pay return without notifyDataSetChanged. Info relies on the full
					// reload instead, and pay leaves the card unchanged. Close and free also clear
					// the client along with setting the card free.
					switch (action) {
						case SyncClient.ORDER_ACTION_ADDED:
							mCard.setEstado(Local.ESTADO_OCUPADO);
							break;
						case SyncClient.ORDER_ACTION_DELETED:
							mCard.setEstado(Local.ESTADO_OCUPADO);
							break;
						case SyncClient.ORDER_ACTION_OPEN:
							mCard.setEstado(Local.ESTADO_OCUPADO);
							listarComandas();
							break;
						case SyncClient.ORDER_ACTION_CLOSE:
							mCard.setEstado(Local.ESTADO_LIVRE);
							mCard.setCliente(null);
							break;
						case SyncClient.ORDER_ACTION_INFO:
							listarComandas();
							return;
						case SyncClient.ORDER_ACTION_STATE:
							mCard.setEstado(estado);
							listarComandas();
							break;
						case SyncClient.ORDER_ACTION_PAY:
							return;
						case SyncClient.ORDER_ACTION_RESERV:
							mCard.setEstado(Local.ESTADO_RESERVADO);
							break;
						case SyncClient.ORDER_ACTION_FREE:
							mCard.setEstado(Local.ESTADO_LIVRE);
							mCard.setCliente(null);
							break;
					}
				}
				
				// Reached for every action except info and pay, including unknown actions. Open
				// and state changes also start a full reload, whose new adapter later replaces
				// this patched one.
				adapter.notifyDataSetChanged();
			}
		});
		
	}

	public void addProduct() {
		Intent intent = new Intent(getApplicationContext(), CategoryActivity.class);
		intent.putExtra("Local", comandaSelecionada);
		startActivity(intent);
	}

	public void listProducts() {
		// Nothing is listed for a free card.
		if (comandaSelecionada.getEstado() == Local.ESTADO_LIVRE) {
			return;
		}

		Intent i = new Intent(getApplicationContext(), OrderActivity.class);
		i.putExtra("Local", comandaSelecionada);
		// Marks the order screen as opened from the live card list with the "Online" extra.
		i.putExtra("Online", true);
		startActivity(i);
	}

	public void printOrder() {
		// Printing is skipped for a free card. If the sync client throws, the user is told
		// the synchronizer is disconnected.
		if (comandaSelecionada.getEstado() == Local.ESTADO_LIVRE) {
			return;
		}

		try {
			// The print is sent through the sync client for the selected card, with 0 as the
			// middle argument and the card id as the last.
			getSyncClient().printOrder(comandaSelecionada, 0, comandaSelecionada.getID());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("GrandChef", "Comandas: Falha ao imprimir conta");
			new AlertDialog.Builder(this)
					.setTitle(R.string.falha_impressao)
					.setMessage(R.string.sincronizador_desconectado)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// The OK handler is empty, so the button only dismisses the alert.
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {

						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
	}

	@Override
	public void onIconClick(View view, IconOption option) {
		// Option ids come from the list built in showComandaActivity. Ids not listed here are
		// ignored.
		switch (option.getId()) {
			case 1:
				// In the closing state, adding products is replaced by the closing dialog. Option 9 below
				// follows the same rule.
				if(comandaSelecionada.getEstado() != Local.ESTADO_FECHAMENTO){
					addProduct();
				} else {
					showDialogFechamento();
				}
				break;
			case 2:
				listProducts();
				break;
			case 3:
				printOrder();
				break;
			case 9:
				if (comandaSelecionada.getEstado() != Local.ESTADO_FECHAMENTO) {
					Intent intent = new Intent(getApplicationContext(), EditLocalActivity.class);
					intent.putExtra("Local", comandaSelecionada);
					startActivity(intent);
				} else {
					showDialogFechamento();
				}
				break;
		}
	}
	/**
	 * Opens the closing dialog for the selected card. The card is passed in the fragment arguments
	 * under "Local", so the dialog receives it when it is recreated.
	 */
	public void showDialogFechamento(){
		DialogFechamento mFechamento = new DialogFechamento();
		FragmentManager mFragmentManager = getSupportFragmentManager();

		Bundle mBundle = new Bundle();
		mBundle.putSerializable("Local",comandaSelecionada);
		mFechamento.setArguments(mBundle);
		mFechamento.show(mFragmentManager, "dialog");

	}

}
